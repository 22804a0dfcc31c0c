/*
 * Generator kinds; ordinals are persisted in attribute strings, so their order matters.
 */
package com.galdafen.requality.core.nodeiterators;

public enum RequalityIteratorType {
  ATTRIBUTE, CHILD, ID
};
