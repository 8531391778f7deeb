/*
 * Holds the custom permission string used for companion access.
 */
package com.google.glass.bluetooth;

/**
 * Constants used in Bluetooth.
 */
public final class Manifest {
  public static final class permission {
    public static final String COMPANION =
        "com.google.glass.bluetooth.permission.COMPANION";
  }
}
