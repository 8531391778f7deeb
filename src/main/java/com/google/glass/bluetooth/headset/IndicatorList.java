/*
 * Holds the indicators a phone reports and looks them up by position or by name.
 */
package com.google.glass.bluetooth.headset;

/** A list of supported indicators as reported by +CIND? */
class IndicatorList {

  private final Indicator[] indicators;

  public IndicatorList(Indicator[] indicators) {
    this.indicators = indicators;
  }

  public Indicator getIndicator(int position) {
    // Out-of-range positions, negatives included, give null instead of throwing.
    return position >= 0 && position < indicators.length ? indicators[position] : null;
  }

  public Indicator getIndicator(String name) {
    for (Indicator indicator : indicators) {
      // Exact, case-sensitive match; the first match wins and null means none was found.
      if (indicator.getName().equals(name)) {
        return indicator;
      }
    }
    return null;
  }
}
