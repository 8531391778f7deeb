/*
 * Converts the parsed value of a +CIND result, expected as a list of (name, range) pairs, into an
 * IndicatorList, and marks the result well formed only when the value is an array whose entries
 * are all arrays.
 */
package com.google.glass.bluetooth.headset;

/**
 * Representation of the +CIND command.
 */
class CindAtResult {

  private final boolean isWellFormed;
  private final IndicatorList indicatorList;

  public CindAtResult(AtResult atResult) {
    if (atResult.hasValue() && atResult.getValue() instanceof Object[]) {
      Object[] indicatorArray = (Object[]) atResult.getValue();
      // Slots line up with entry positions; an entry that is not a string-and-range pair keeps a
      // null slot without making the result malformed.
      Indicator[] inds = new Indicator[indicatorArray.length];
      for (int i = 0; i < indicatorArray.length; i++) {
        if (!(indicatorArray[i] instanceof Object[])) {
          isWellFormed = false;
          indicatorList = null;
          return;
        }
        Object[] ind = (Object[]) indicatorArray[i];
        if ((ind.length == 2) && (ind[0] instanceof String)) {
          AtResult.Range range = null;
          if (ind[1] instanceof AtResult.Range) {
            range = (AtResult.Range) ind[1];
          } else if (ind[1] instanceof Object[]) {
            range = rangeFromArray((Object[]) ind[1]);
          }

          if (range != null) {
            inds[i] = new Indicator((String) ind[0], range);
          }
        }
      }
      indicatorList = new IndicatorList(inds);

      isWellFormed = true;
    } else {
      isWellFormed = false;
      indicatorList = null;
    }
  }

  public boolean isWellFormed() {
    return isWellFormed;
  }

  public IndicatorList getIndicatorList() {
    return indicatorList;
  }

  /**
   * Takes the smallest and largest integers of an enumerated value list, so (0,2,1) gives Range(0,
   * 2); an empty list or any non-integer yields null.
   */
  private AtResult.Range rangeFromArray(Object[] indATRes) {
    if (indATRes.length == 0) {
      return null;
    }

    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;

    for (int i = 0; i < indATRes.length; i++) {
      if (indATRes[i] instanceof Integer) {
        int val = (Integer) indATRes[i];
        min = Math.min(min, val);
        max = Math.max(max, val);
      } else {
        return null;
      }
    }

    return new AtResult.Range(min, max);
  }
}
