/*
 * Extends Picture with capture timing, thumbnail decoding and JPEG saving for one shot. The
 * constructor notes the request time and allocates a fixed-size ARGB_8888 thumbnail, which
 * saveThumbnail later fills either by a direct pixel copy or by YUV conversion, depending on
 * isGcam. saveJpeg names the file from captureTimeMillis, so setCaptureTimeNow should run first.
 * It then writes through the shared FileSaver and hands the saved path to the media scanner.
 */
package com.google.glass.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.SystemClock;
import android.util.Log;

import com.google.glass.hidden.HiddenSystemProperties;
import com.google.glass.util.Assert;
import com.google.glass.util.FileHelper;
import com.google.glass.util.FileSaver;

import java.nio.ByteBuffer;

public class PictureWrapper extends Picture {

  /**
   * Classifies a picture by its isGcam and isGcamHqFallback flags; each value carries a short code
   * string for logging.
   */
  public static enum GcamType {
        HQ("0"), GCAM("1"), GCAM_HQ_FALLBACK("2");

        private String loggingCode;
        private GcamType(String loggingCode) {
          this.loggingCode = loggingCode;
        }

        public String getLoggingCode() {
          return loggingCode;
        }
  }

  private static final String TAG = PictureWrapper.class.getSimpleName();

  /**
   * Initializes a new picture, generating a place to store the thumbnail and noting
   * the request time.
   */
  public PictureWrapper() {
    requestTimeMillis = SystemClock.uptimeMillis();
    // Allocated once at the postview size; saveThumbnail overwrites these pixels in place, so
    // incoming postview data must match this size.
    thumbnail = Bitmap.createBitmap(
        SharedCameraConstants.POSTVIEW_SIZE.width,
        SharedCameraConstants.POSTVIEW_SIZE.height,
        Bitmap.Config.ARGB_8888);
  }

  /**
   * Records the time of capture.
   */
  void setCaptureTimeNow() {
    captureTimeMillis = System.currentTimeMillis();
    // Also record the uptime clock, which is unaffected by wall clock changes.
    shutterTimeMillis = SystemClock.uptimeMillis();
  }

  void saveThumbnail(byte[] postviewData, int width, int height) {
    Assert.assertNotUiThread();

    thumbnailTimeMillis = SystemClock.uptimeMillis();

    if (isGcam) {
      // GCAM postview data is already ARGB_8888, so copy it directly.
      Log.v(TAG, "saveThumbnail - isGCam true [just copying ARGB_8888 directly].");
      ByteBuffer postviewBuf = ByteBuffer.wrap(postviewData);
      // copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap needs.
      thumbnail.copyPixelsFromBuffer(postviewBuf);
    } else {
      Log.v(TAG, "saveThumbnail - isGCam false [calling JNI to convert YUV to ARGB_8888].");
      // A failed conversion is only logged; the thumbnail keeps whatever pixels it had.
      if (!CameraUtils.populateBitmapFromYuv420Sp(postviewData, thumbnail)) {
        Log.e(TAG, "buildBitmapFromYuv420Sp failed! Result may be corrupted.");
      }
    }

    Log.v(TAG, "Encoded picture thumbnail in "
        + (SystemClock.uptimeMillis() - thumbnailTimeMillis) + " ms.");
  }

  boolean saveJpeg(Context context, byte[] jpegData) {
    Assert.assertNotUiThread();

    boolean success = false;
    jpegTimeMillis = SystemClock.uptimeMillis();

    String fileName = getFileName();
    // Without a shared saver, nothing is written, filePath stays unchanged and false is returned.
    if (FileSaver.getSharedInstance() == null) {
      Log.w(TAG, "No file writer, not saving JPEG.");
    } else {
      String fullPath = FileSaver.getSharedInstance().getPath(fileName);
      if (FileSaver.getSharedInstance().write(FileSaver.newSaver(jpegData), fullPath)) {
        // filePath is set only after a successful write.
        filePath = fullPath;
        Log.v(TAG, "Saved JPEG-encoded picture in "
            + (SystemClock.uptimeMillis() - jpegTimeMillis) + " ms.");
        // Tell the media scanner about the new file; no MIME type is given for it.
        MediaScannerConnection.scanFile(context, new String[] { filePath}, new String[] { null}, null);
        success = true;
      } else {
        Log.e(TAG, "Failed to save JPEG.");
      }
    }
    return success;
  }

  private String getFileName() {
    String fileName = FileHelper.formatTimestamp(captureTimeMillis);
    // Suffixes are added only when this debug property is true; for example, a GCAM picture with
    // the fallback flag set gets the name timestamp_fallback.jpg.
    if (HiddenSystemProperties.getBoolean("persist.gcam.debug", false)) {
      switch (getGcamType(this)) {
        case HQ:
          fileName += "_base";
          break;
        case GCAM:
          fileName += "_gcam";
          break;
        case GCAM_HQ_FALLBACK:
          fileName += "_fallback";
      }
    }
    return fileName + ".jpg";
  }

  public static GcamType getGcamType(Picture picture) {
    // isGcamHqFallback is only consulted when isGcam is true; otherwise the result is always HQ.
    if (picture.isGcam) {
      return picture.isGcamHqFallback
          ? GcamType.GCAM_HQ_FALLBACK : GcamType.GCAM;
    } else {
      return GcamType.HQ;
    }
  }
}
