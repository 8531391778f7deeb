// Stand-in for the Glass platform's RetryStrategy, written from its callers.
package com.google.glass.util;

/** Says whether to try again and how long to wait before attempt n (counting from 0). */
public class RetryStrategy {

  private final int initialDelayMillis;
  private final int backoffFactor;
  private final int maxAttempts;

  private RetryStrategy(int initialDelayMillis, int backoffFactor, int maxAttempts) {
    this.initialDelayMillis = initialDelayMillis;
    this.backoffFactor = backoffFactor;
    this.maxAttempts = maxAttempts;
  }

  /** Delays grow as initialDelayMillis x backoffFactor^n, for at most maxAttempts attempts. */
  public static RetryStrategy exponentialBackoff(
      int initialDelayMillis, int backoffFactor, int maxAttempts) {
    return new RetryStrategy(initialDelayMillis, backoffFactor, maxAttempts);
  }

  /** Returns whether attempt {@code attempt} may be made. */
  public boolean tryAgain(int attempt) {
    return attempt < maxAttempts;
  }

  /** Returns the delay after attempt {@code attempt}. */
  public int getDelayMillis(int attempt) {
    return (int) (initialDelayMillis * Math.pow(backoffFactor, attempt));
  }
}
