package com.google.glass.camera;

import android.graphics.Bitmap;

/**
 * A picture taken by the camera: its timings, thumbnail, capture kind and saved file.
 */
public class Picture {

  /** Uptime at which the picture was asked for. */
  public long requestTimeMillis;
  /** Wall-clock time of capture; it names the file. */
  public long captureTimeMillis;
  /** Uptime at which the shutter fired. */
  public long shutterTimeMillis;
  /** Uptime at which the thumbnail was made. */
  public long thumbnailTimeMillis;
  /** Uptime at which the JPEG was saved. */
  public long jpegTimeMillis;

  public Bitmap thumbnail;

  /** Whether the picture came from the GCAM pipeline, and whether that fell back to HQ. */
  public boolean isGcam;
  public boolean isGcamHqFallback;

  /** The saved JPEG's path, or null until it is saved. */
  public String filePath;
}
