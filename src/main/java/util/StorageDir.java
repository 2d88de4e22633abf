package util;

import android.os.Environment;

public final class StorageDir {
  private StorageDir() {
  }

  /**
   * The root of external storage, without a trailing slash.
   */
  public static String getRootPath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }
}
