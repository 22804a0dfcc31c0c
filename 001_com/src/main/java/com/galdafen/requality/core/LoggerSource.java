/*
 * Hands every instance the same RLogger, created once in a static field.
 */
package com.galdafen.requality.core;

public class LoggerSource {

  private static RLogger logger = new RLogger();

  public RLogger getLogger() {
    return logger;
  }
}
