package com.google.glass.bluetooth.headset;

/**
 * Representation of the +CIEV command.
 */
class CievAtResult {

  private int indicatorIndex = -1;
  private int indicatorValue = 0;
  private boolean isWellFormed = false;

  public CievAtResult(AtResult atResult) {
    // A single value is not an Object[], so the result stays not well formed, with index -1 and
    // value 0.
    if (atResult.hasValue() && atResult.getValue() instanceof Object[]) {
      Object[] values = (Object[]) atResult.getValue();
      if ((values.length >= 2) && (values[0] instanceof Integer) &&
          (values[1] instanceof Integer)) {

        // HFP numbers indicators from 1. For example, "+CIEV: 3,1" gives index 2 and value 1.
        indicatorIndex = ((Integer) values[0]) - 1;
        indicatorValue = (Integer) values[1];

        isWellFormed = true;
      }
    }
  }

  public boolean isWellFormed() {
    return isWellFormed;
  }

  /**
   * Returns the zero based HFP indicator index.
   */
  public int getIndicatorIndex() {
    return indicatorIndex;
  }

  /**
   * Returns the value for the specified indicator index.
   */
  public int getIndicatorValue() {
    return indicatorValue;
  }
}
