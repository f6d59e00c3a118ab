package io.gapps.engine.utils.qr.frame;

/**
 * Mutable crop box. equals and hashCode read all four fields, so changing one while the instance
 * is a hash key makes it unfindable.
 */
public final class FrameCropRect {
  // region Variables
  private int cropX;

  private int cropY;

  private int cropWidth;

  private int cropHeight;

  // endregion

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
    boolean equal = false;
    // The same reference skips every check and returns true. Null fails instanceof and returns
    // false.
    if (this != other) {
      if (!(other instanceof FrameCropRect)) {
        return equal;
      }

      FrameCropRect that = (FrameCropRect) other;
      if (this.cropX != that.cropX) {
        return equal;
      }

      if (this.cropY != that.cropY) {
        return equal;
      }

      if (this.cropWidth != that.cropWidth) {
        return equal;
      }

      if (this.cropHeight != that.cropHeight) {
        return equal;
      }
    }

    equal = true;
    return equal;
  }

  @Override
  public int hashCode() {
    int hash = this.cropX;
    int next = this.cropY;
    // Example: x=1, y=2, width=3, height=4 gives ((1*31+2)*31+3)*31+4 = 31810. Overflow wraps
    // silently.
    int partial = (hash * 31 + next) * 31 + this.cropWidth;
    hash = partial * 31;
    next = this.cropHeight;
    return hash + next;
  }

  @Override
  public String toString() {
    return "FrameCropRect(x=" + this.cropX + ", y=" + this.cropY + ", width=" + this.cropWidth + ", height=" + this.cropHeight + ")";
  }
}
