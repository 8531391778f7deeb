package com.google.glass.bluetooth.headset;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * Simple parser for AT (modem) commands received from a head set. Not all commands and data
 * formats are supported.
 */
class AtResultParser implements Closeable {

  private static final String TAG = AtResultParser.class.getSimpleName();
  private final BufferedReader reader;

  public AtResultParser(InputStream stream) {
    reader = new BufferedReader(new InputStreamReader(stream));
  }

  /**
   * Returns the next AT result for this connection. This method will block until a command is
   * received from the head set
   */
  public AtResult getNextResult() throws IOException {
    // A malformed line is logged and skipped, and the loop blocks for the next line instead of
    // returning.
    while (true) {
      try {
        String line;
        // Ignore empty lines
        do {
          // Lines are trimmed, so a whitespace-only line counts as empty and is skipped. End of
          // stream is an IOException, which ends the connection.
          line = reader.readLine();
          if (line == null) {
            throw new EOFException("End of AT stream");
          }
          line = line.trim();
        } while (line.length() == 0);

        // Only results starting with '+' carry a name and value; anything else is kept whole.
        if (line.charAt(0) == '+') {
          return parseExtendedResult(line);
        } else {
          return parseBasicResult(line);
        }
      } catch (ParseException e) {
        // Will simply skip any malformed lines received from the head set.
        Log.e(TAG, "Error parsing AT result.", e);
      }
    }
  }

  @Override
  public void close() {
    Util.close(reader, TAG, "reader");
  }

  private AtResult parseBasicResult(String line) {
    return new AtResult(line);
  }

  private AtResult parseExtendedResult(String line) throws ParseException {
    // ':' wins over '=' when both appear. For example, "+CIEV: 3,1" gives name "+CIEV" and value
    // "3,1".
    int valueSeparatorIndex = line.indexOf(':');
    if (valueSeparatorIndex == -1) {
      valueSeparatorIndex = line.indexOf('=');
      if (valueSeparatorIndex == -1) {
        // With no separator, the result has a name but no value.
        return new AtResult(line);
      }
    }

    String command = line.substring(0, valueSeparatorIndex).trim();
    String valueString = line.substring(valueSeparatorIndex + 1).trim();

    return new AtResult(command, AtResultValueParser.parse(valueString));
  }
}
