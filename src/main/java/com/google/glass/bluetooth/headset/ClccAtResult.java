/*
 * Reads the caller id from a parsed +CLCC result, which must be an array of at least six values
 * whose sixth is a string; otherwise isWellFormed stays false and callerId null.
 */
package com.google.glass.bluetooth.headset;

/**
 * Representation of the +CLCC command.
 */
class ClccAtResult {

  private boolean isWellFormed;
  private String callerId;

  public ClccAtResult(AtResult atResult) {
    if (atResult.hasValue() && atResult.getValue() instanceof Object[]) {
      Object[] values = (Object[]) atResult.getValue();
      if ((values.length >= 6) && (values[5] instanceof String)) {
        isWellFormed = true;
        callerId = (String) values[5];
      }
    }
  }

  public boolean isWellFormed() {
    return isWellFormed;
  }

  public String getCallerId() {
    return callerId;
  }
}
