// Stand-in for the Glass platform's InputListener, written from its callers: it declares the
// methods that the pairing confirmation activity overrides.
package com.google.glass.input;

/** Receives the user's input gestures. Each method returns true when it handled the gesture. */
public interface InputListener {

  /** What dismissed the screen. */
  enum DismissAction {
    /** The back key (a swipe down on the touchpad). */
    BACK
  }

  boolean onConfirm();

  boolean onDismiss(DismissAction dismissAction);

  boolean onPrepareSwipe(
      int fingerCount,
      float accumulatorX,
      float accumulatorY,
      float velocityX,
      float velocityY,
      int numSwipesX,
      int numSwipesY);

  boolean onSwipe(int fingerCount, SwipeDirection direction);

  boolean onSwipeCanceled(int fingerCount);

  boolean shouldAllowCameraButton();
}
