/*
 * Loading this class loads the native zbar library; decode passes frame bytes, the frame size and
 * an optional crop area to native code.
 */
package io.gapps.engine.utils.qr.decoder;

public final class ZbarManager {
  public static final Companion Companion = new Companion();

  static {
    System.loadLibrary("zbar");
  }

  public final native String decode(byte[] data, int width, int height, boolean isCrop, int cropX, int cropY, int cropWidth, int cropHeight);

  public static final class Companion {
    private Companion() {
    }
  }
}
