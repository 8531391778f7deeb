package com.google.glass.camera;

import android.graphics.Bitmap;

/** Camera helpers. */
public final class CameraUtils {

  private CameraUtils() {
  }

  /**
   * Converts YUV 4:2:0 semi-planar data (NV21: a full Y plane, then interleaved V and U samples at
   * half resolution) of the bitmap's size into the bitmap's ARGB pixels, using the BT.601
   * video-range integer formula. Returns false, leaving the bitmap alone, when the data is too
   * short or the bitmap cannot be changed.
   */
  public static boolean populateBitmapFromYuv420Sp(byte[] data, Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int frameSize = width * height;
    // Each chroma row holds a V,U pair for every two pixels, rounded up for odd sizes.
    int chromaRowBytes = (width + 1) / 2 * 2;
    int chromaRows = (height + 1) / 2;
    if (data == null || data.length < frameSize + chromaRowBytes * chromaRows
        || !bitmap.isMutable()) {
      return false;
    }

    int[] pixels = new int[frameSize];
    for (int row = 0; row < height; row++) {
      int chromaRow = frameSize + (row / 2) * chromaRowBytes;
      for (int col = 0; col < width; col++) {
        int y = (data[row * width + col] & 0xff) - 16;
        int uvIndex = chromaRow + (col / 2) * 2;
        int v = (data[uvIndex] & 0xff) - 128;
        int u = (data[uvIndex + 1] & 0xff) - 128;
        if (y < 0) {
          y = 0;
        }
        int r = clamp((298 * y + 409 * v + 128) >> 8);
        int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
        int b = clamp((298 * y + 516 * u + 128) >> 8);
        pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return true;
  }

  private static int clamp(int value) {
    return value < 0 ? 0 : (value > 255 ? 255 : value);
  }
}
