package com.google.glass.camera;

/** Camera constants shared by the capture code. */
public final class SharedCameraConstants {

  /** A width and height in pixels. */
  public static final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /** Size of the postview image that becomes a picture's thumbnail. */
  public static final Size POSTVIEW_SIZE = new Size(640, 360);

  private SharedCameraConstants() {
  }
}
