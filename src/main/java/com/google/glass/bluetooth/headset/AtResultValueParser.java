package com.google.glass.bluetooth.headset;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple parser for the AT result string representation.
 *
 * A solicited AT result could look like <code>+FOOBAR: 5,(12, 42), "HELLO"</code>, the Java
 * value representation for the value part of the result could then look like array:
 *
 * <pre>
 * Object[] {
 *    5,
 *    {
 *       12, 42
 *    },
 *    "HELLO"
 * }
 * </pre>
 *
 * If there was only one value for the result the big array is removed. Empty values in a comma
 * separated list are treated as <code>null</code> values. The name of the result is not part of
 * the value and will be parsed separately.
 */
class AtResultValueParser {

  /*
   * TODO: Deal with parsing hex literals.
   */

  private static final Pattern INT_PATTERN = Pattern.compile("\\d+");
  private static final Pattern STRING_PATTERN = Pattern.compile("\"([^\"]*)\"");

  private final Matcher intMatcher;
  private final Matcher stringMatcher;
  private final String value;
  private int index;

  /**
   * Parses the given value string for an AT command result into a Java representation of the value
   * part of the AT result.
   */
  public static Object parse(String value) throws ParseException {
    return new AtResultValueParser(value).parse();
  }

  private AtResultValueParser(String value) {
    intMatcher = INT_PATTERN.matcher(value);
    stringMatcher = STRING_PATTERN.matcher(value);
    this.value = value;
    index = 0;
  }

  /**
   * Converts the value part into simple java values. Returns the single value as long as only one
   * value was parsed or an array of values.
   */
  private Object parse() throws ParseException {
    List<Object> values = new ArrayList<Object>();
    values.add(parseSingle());

    while (true) {
      if (index >= value.length()) {
        break;
      }

      // The ')' is consumed so that the enclosing parser resumes after the nested list.
      if (value.charAt(index) == ')') {
        index++;
        break;
      }

      // Only ',' or ')' may directly follow a value. Whitespace is skipped only before a value.
      if (value.charAt(index) != ',') {
        throw new ParseException("Expected comma separated list: " + value, index);
      }
      index++;
      values.add(parseSingle());
    }

    // The list always holds the first parsed value. One value is returned unwrapped, so "(5)"
    // yields 5 rather than an array.
    if (values.isEmpty()) {
      return null;
    } else if (values.size() == 1) {
      return values.get(0);
    } else {
      return values.toArray();
    }
  }

  private Object parseSingle() throws ParseException {
    while ((index < value.length()) && Character.isWhitespace(value.charAt(index))) {
      index++;
    }

    if (index >= value.length()) {
      throw new ParseException("Unexpected end of value reached: " + value, index);
    }

    switch (value.charAt(index)) {
      case '"':
        return parseString();
      case '(':
        return parseNested();
      // The index is not advanced, so the loop in parse() consumes the comma. For example, "1,,3"
      // gives {1, null, 3}.
      case ',':
        // Empty value in a comma separated list
        return null;
      default:
        return parseIntOrRange();
    }
  }

  private String parseString() throws ParseException {
    if (!stringMatcher.find(index)) {
      throw new ParseException("Expected string type: " + value, index);
    }
    // The quotes are dropped and there are no escapes, so a string ends at the next '"'.
    index = stringMatcher.end(0);
    return stringMatcher.group(1);
  }

  private Object parseNested() throws ParseException {
    AtResultValueParser parser = new AtResultValueParser(value);
    // The child shares the string and starts just after '('. The parent then continues from
    // wherever the child stopped.
    parser.index = index + 1;

    Object ret = parser.parse();
    index = parser.index;

    return ret;
  }

  private Object parseIntOrRange() throws ParseException {
    Integer i = parseInt();

    // Is this a range (start-end)?
    if ((index < value.length()) && (value.charAt(index) == '-')) {
      index++;
      Integer j = parseInt();
      // For example, "0-5" becomes Range(0, 5).
      return new AtResult.Range(i, j);
    } else {
      return i;
    }
  }

  private Integer parseInt() throws ParseException {
    // find(index) scans forward from index, so any characters before the next run of digits are
    // passed over.
    if (!intMatcher.find(index)) {
      throw new ParseException("Expected integer value: " + value, index);
    }
    index = intMatcher.end(0);

    // A run of digits beyond int range throws NumberFormatException, not ParseException.
    return Integer.valueOf(intMatcher.group(0));
  }
}
