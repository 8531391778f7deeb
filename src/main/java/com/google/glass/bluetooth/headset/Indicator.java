package com.google.glass.bluetooth.headset;

/** A named indicator of the audio gateway (such as "call"), its range and its last value. */
class Indicator {

  private final String name;
  private final AtResult.Range range;
  private int value;

  public Indicator(String name, AtResult.Range range) {
    this.name = name;
    this.range = range;
  }

  public String getName() {
    return name;
  }

  public void setValue(int value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return name + "(" + range + ")=" + value;
  }
}
