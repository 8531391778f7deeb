// Stand-in for the Glass platform's FileSaver, written from its callers: writes files in the
// external storage's pictures folder.
package com.google.glass.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves data to files under the external storage's pictures folder. */
public class FileSaver {

  private static final String TAG = FileSaver.class.getSimpleName();
  private static final FileSaver SHARED_INSTANCE = new FileSaver();

  /** Data waiting to be written. */
  public static class Saver {
    private final byte[] data;

    private Saver(byte[] data) {
      this.data = data;
    }
  }

  private FileSaver() {}

  public static FileSaver getSharedInstance() {
    return SHARED_INSTANCE;
  }

  /** Returns the path of {@code fileName} in the pictures folder. */
  public String getPath(String fileName) {
    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    return new File(directory, fileName).getPath();
  }

  public static Saver newSaver(byte[] data) {
    return new Saver(data);
  }

  /** Writes the data of {@code saver} to {@code path}, creating its folders; false on failure. */
  public boolean write(Saver saver, String path) {
    File file = new File(path);
    File parent = file.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(saver.data);
      return true;
    } catch (IOException e) {
      Log.e(TAG, "Could not write " + path, e);
      return false;
    }
  }
}
