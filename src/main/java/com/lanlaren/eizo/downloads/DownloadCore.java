/*
 * Java side of the native download library, loaded once when the class initializes. A load failure
 * surfaces as a LinkageError, which the callers catch.
 */
package com.lanlaren.eizo.downloads;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadCore {
  static {
    System.loadLibrary("eizo_download_core");
  }

  /**
   * The native transfer calls back into these during a download, and the transfer service's run
   * object implements them.
   */
  interface TransferCallbacks {
    boolean isStopped();

    boolean networkAllowed();

    String sessionCookie();

    boolean publicationAllowed();

    void onProgress(long total, long written);

    void onClaimed(String ticket);
  }

  private DownloadCore() {}

  static native String dispatch(String filesDir, String request);

  static native String prepareMigration(String filesDir, String request, AtomicBoolean stopped);

  static native String activateMigration(String filesDir, String request);

  static native String resourceCommand(String filesDir, String request);

  /**
   * maintenance and transfer return a status, and callers ask for a retry when it equals 2.
   */
  static native int maintenance(String filesDir, AtomicBoolean stopped);

  static native int transfer(String filesDir, String request, TransferCallbacks callbacks);

  static native String openVideo(String filesDir, String request, AtomicBoolean stopped);

  static native void closeVideo(String handle);
}
