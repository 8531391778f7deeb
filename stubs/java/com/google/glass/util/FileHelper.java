// Stand-in for the Glass platform's FileHelper, written from its callers.
package com.google.glass.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File helpers. */
public class FileHelper {

  /** Format of {@link #formatTimestamp(long)}, safe in file names. */
  public static final String TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss_SSS";

  private FileHelper() {}

  /** Formats {@code timeMillis} in local time, e.g. "20240131_235959_123". */
  public static String formatTimestamp(long timeMillis) {
    return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date(timeMillis));
  }
}
