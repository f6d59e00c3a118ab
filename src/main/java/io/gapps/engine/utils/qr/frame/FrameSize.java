/*
 * Holds a mutable width and height pair that is compared and hashed by both values.
 */
package io.gapps.engine.utils.qr.frame;

public final class FrameSize {
  private int width;

  private int height;

  public FrameSize(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  public final int getWidth() {
    return width;
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  public final int getHeight() {
    return height;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  @Override
  public boolean equals(Object other) {
    // Identity short-circuits; any other object must be a FrameSize with equal width and height.
    if (this != other) {
      if (!(other instanceof FrameSize)) {
        return false;
      }

      FrameSize that = (FrameSize) other;
      if (this.width != that.width) {
        return false;
      }

      if (this.height != that.height) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // For 640 by 480 this gives 640*31+480 = 20320; the setters change it, so a size used as a
    // hash key should not be modified.
    return this.width * 31 + this.height;
  }

  @Override
  public String toString() {
    return "FrameSize(width=" + this.width + ", height=" + this.height + ")";
  }
}
