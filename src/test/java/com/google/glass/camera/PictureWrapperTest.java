/*
 * Checks that a picture's preallocated postview bitmap is filled in place from camera frame data,
 * and that its JPEG is written to a timestamp-named file registered with the media scanner. Every
 * save runs on a separate single-thread executor rather than the test thread. A YUV buffer of
 * W*H*3/2 bytes is converted to pixels, a too-short buffer leaves the bitmap as it was, and GCAM
 * data of W*H*4 bytes is taken as ARGB. A second test turns on the debug property and checks the
 * file-name suffix for each capture kind.
 */
package com.google.glass.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemProperties;

import com.google.glass.bluetooth.Host;
import com.google.glass.util.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PictureWrapperTest {
  /**
   * Every buffer is sized from the postview width and height.
   */
  private static final int W = SharedCameraConstants.POSTVIEW_SIZE.width;
  private static final int H = SharedCameraConstants.POSTVIEW_SIZE.height;
  private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};

  @Test(timeout = 30000)
  public void savesTheThumbnailAndTheJpegOffTheUiThread() throws Exception {
    PictureWrapper picture = new PictureWrapper();
    // Kept to check that later saves reuse this same bitmap object.
    Bitmap thumbnail = picture.thumbnail;
    assertEquals(Bitmap.Config.ARGB_8888 + " " + W + "x" + H,
        thumbnail.getConfig() + " " + thumbnail.getWidth() + "x" + thumbnail.getHeight());

    // W*H luma bytes followed by W*H/2 chroma bytes, the 4:2:0 size.
    byte[] white = new byte[W * H * 3 / 2];
    Arrays.fill(white, 0, W * H, (byte) 235); // Y; V and U stay neutral (128)
    Arrays.fill(white, W * H, white.length, (byte) 128);
    offUi(() -> picture.saveThumbnail(white, W, H));
    // The bottom-right pixel shows the whole buffer was converted.
    assertEquals(Color.WHITE, thumbnail.getPixel(W - 1, H - 1));
    offUi(() -> picture.saveThumbnail(new byte[W * H], W, H)); // too short: conversion fails
    assertSame(thumbnail, picture.thumbnail);
    // The failed conversion left the earlier white pixels in place.
    assertEquals(Color.WHITE, thumbnail.getPixel(0, 0));
    picture.isGcam = true; // GCAM data is ARGB already: zeros stay transparent, not black
    offUi(() -> picture.saveThumbnail(new byte[W * H * 4], W, H));
    assertEquals(Color.TRANSPARENT, thumbnail.getPixel(0, 0));

    // The capture time must be set before saving, since the file name comes from it.
    picture.setCaptureTimeNow();
    assertTrue(offUi(() -> picture.saveJpeg(Host.app(), JPEG)));
    File file = new File(picture.filePath);
    assertEquals(FileHelper.formatTimestamp(picture.captureTimeMillis) + ".jpg", file.getName());
    assertArrayEquals(JPEG, Files.readAllBytes(file.toPath()));
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.filePath));
    // Run on the test thread: a second save of the same picture is refused with AssertionError.
    assertThrows(AssertionError.class, () -> picture.saveJpeg(Host.app(), JPEG));
  }

  @Test(timeout = 30000)
  public void debugFileNamesTellTheCaptureKind() throws Exception {
    // With the debug property on, the file name gets a suffix telling the capture kind.
    SystemProperties.set("persist.gcam.debug", "true");
    // The fallback flag counts only for a GCAM picture.
    assertEquals("_base.jpg", suffix(false, true));
    assertEquals("_gcam.jpg", suffix(true, false));
    assertEquals("_fallback.jpg", suffix(true, true));
  }

  private static String suffix(boolean gcam, boolean fallback) throws Exception {
    PictureWrapper picture = new PictureWrapper();
    picture.isGcam = gcam;
    picture.isGcamHqFallback = fallback;
    picture.setCaptureTimeNow();
    assertTrue(offUi(() -> picture.saveJpeg(Host.app(), JPEG)));
    String name = new File(picture.filePath).getName();
    // Removing the timestamp leaves only the suffix and extension, e.g. "_gcam.jpg".
    return name.replace(FileHelper.formatTimestamp(picture.captureTimeMillis), "");
  }

  private static void offUi(Runnable work) throws Exception {
    // Wraps the Runnable as a Callable that returns null.
    offUi(Executors.callable(work));
  }

  private static <T> T offUi(Callable<T> work) throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // Waits at most 10 seconds; anything the work throws arrives wrapped in an
      // ExecutionException.
      return executor.submit(work).get(10, TimeUnit.SECONDS);
    } finally {
      executor.shutdown();
    }
  }
}
