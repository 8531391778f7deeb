package com.google.glass.bluetooth.headset;

/**
 * An object for parsing a AT result to CLIP command.
 *
 */
class ClipAtResult {
  private boolean isWellFormed;
  private String callerId;

  /**
   * Parses the AT result; the first value, if it is a string, is taken as the caller id. The form
   * should be
   * +CLIP: <number>,<type>,<BLANK>,<BLANK>,<number_with_type>,(0x80|128)
   */
  public ClipAtResult(AtResult atResult) {
    // Only an array value is accepted; an absent or scalar value leaves the result not well formed
    // with a null caller id.
    if (atResult.hasValue() && atResult.getValue() instanceof Object[]) {
      Object[] clipValue = (Object[]) atResult.getValue();
      // An empty array, or a first element that is not a string, is also rejected.
      if (clipValue.length != 0 && clipValue[0] instanceof String) {
        isWellFormed = true;
        callerId = (String) clipValue[0];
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
