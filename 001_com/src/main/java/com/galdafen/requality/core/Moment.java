/*
 * Tells delta listeners whether an event comes before or after a storage change.
 */
package com.galdafen.requality.core;

public enum Moment {
  BEFORE,
  AFTER
}
