/*
 * Holds a mutable crop rectangle, an origin plus a width and height, that is compared and hashed
 * by all four values.
 */
package io.gapps.engine.utils.qr.frame;

public final class FrameCropRect {
  private int cropX;

  private int cropY;

  private int cropWidth;

  private int cropHeight;

  public FrameCropRect(final int x, final int y, final int width, final int height) {
    this.cropX = x;
    this.cropY = y;
    this.cropWidth = width;
    this.cropHeight = height;
  }

  public final int getCropX() {
    return cropX;
  }

  public final void setCropX(int x) {
    cropX = x;
  }

  public final int getCropY() {
    return cropY;
  }

  public final void setCropY(int y) {
    cropY = y;
  }

  public final int getCropWidth() {
    return cropWidth;
  }

  public final void setCropWidth(int width) {
    cropWidth = width;
  }

  public final int getCropHeight() {
    return cropHeight;
  }

  public final void setCropHeight(int height) {
    cropHeight = height;
  }

  @Override
  public boolean equals(Object other) {
    // The same reference is equal at once; otherwise another FrameCropRect matches only when x, y,
    // width and height all agree.
    if (this != other) {
      if (!(other instanceof FrameCropRect)) {
        return false;
      }

      FrameCropRect that = (FrameCropRect) other;
      if (this.cropX != that.cropX) {
        return false;
      }

      if (this.cropY != that.cropY) {
        return false;
      }

      if (this.cropWidth != that.cropWidth) {
        return false;
      }

      if (this.cropHeight != that.cropHeight) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the fields in order with multiplier 31, so x=1, y=2, width=3, height=4 gives
    // ((1*31+2)*31+3)*31+4 = 31810; changing a field after storing the object in a hash set or map
    // changes this value.
    return ((this.cropX * 31 + this.cropY) * 31 + this.cropWidth) * 31 + this.cropHeight;
  }

  @Override
  public String toString() {
    return "FrameCropRect(x=" + this.cropX + ", y=" + this.cropY + ", width=" + this.cropWidth + ", height=" + this.cropHeight + ")";
  }
}
