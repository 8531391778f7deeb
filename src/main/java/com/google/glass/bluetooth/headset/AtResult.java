package com.google.glass.bluetooth.headset;

import java.util.Arrays;

/**
 * One result line from the audio gateway: a command such as "OK" or "+CIEV", and for extended
 * results the parsed value (an Integer, String, {@link Range}, or an Object[] of these).
 */
class AtResult {

  /** An integer range such as "0-5" in an AT value. */
  static class Range {
    private final int min;
    private final int max;

    Range(int min, int max) {
      this.min = min;
      this.max = max;
    }

    @Override
    public String toString() {
      return min + "-" + max;
    }
  }

  private final String command;
  private final Object value;

  /** A result without a value. */
  public AtResult(String command) {
    this(command, null);
  }

  public AtResult(String command, Object value) {
    this.command = command;
    this.value = value;
  }

  public String getCommand() {
    return command;
  }

  public boolean hasValue() {
    return value != null;
  }

  public Object getValue() {
    return value;
  }

  /** For example "+CIEV: [3, 1]" or "OK". */
  @Override
  public String toString() {
    if (value == null) {
      return command;
    }
    String valueText = value instanceof Object[]
        ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    return command + ": " + valueText;
  }
}
