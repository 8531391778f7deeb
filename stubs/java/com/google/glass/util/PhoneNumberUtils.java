// Stand-in for the Glass platform's PhoneNumberUtils, written from its callers.
package com.google.glass.util;

/** Phone number helpers. */
public class PhoneNumberUtils {

  /** Where a number leads. */
  public enum Destination {
    NATIONAL,
    INTERNATIONAL,
    UNKNOWN
  }

  private static final String SEPARATORS = " -.()/";

  private PhoneNumberUtils() {}

  /**
   * Returns {@code number} as a dial command takes it: separators (white space, dashes, dots,
   * parentheses, slashes) are dropped, everything else is kept. Null gives null.
   */
  public static String formatPhoneNumberForDial(String number) {
    if (number == null) {
      return null;
    }
    StringBuilder formatted = new StringBuilder();
    for (char c : number.toCharArray()) {
      if (!Character.isWhitespace(c) && SEPARATORS.indexOf(c) == -1) {
        formatted.append(c);
      }
    }
    return formatted.toString();
  }

  /**
   * Returns INTERNATIONAL for digits led by "+" or "00", NATIONAL for other digits only, UNKNOWN
   * for anything else (null, empty, other characters).
   */
  public static Destination getDestination(String number) {
    if (number == null) {
      return Destination.UNKNOWN;
    }
    if (number.startsWith("+")) {
      return isDigits(number.substring(1)) ? Destination.INTERNATIONAL : Destination.UNKNOWN;
    }
    if (!isDigits(number)) {
      return Destination.UNKNOWN;
    }
    return number.startsWith("00") ? Destination.INTERNATIONAL : Destination.NATIONAL;
  }

  private static boolean isDigits(String s) {
    if (s.isEmpty()) {
      return false;
    }
    for (char c : s.toCharArray()) {
      if (c < '0' || c > '9') {
        return false;
      }
    }
    return true;
  }
}
