// Stand-in for the Glass platform's SwipeDirection, written from its callers.
package com.google.glass.input;

/** Direction of a swipe on the touchpad. */
public enum SwipeDirection {
  LEFT,
  RIGHT,
  UP,
  DOWN
}
