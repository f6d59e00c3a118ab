/*
 * Holds one image frame's size, crop rectangle and raw bytes, with equality and hashing that
 * compare the bytes by content so that equal frames hash alike.
 */
package io.gapps.engine.utils.qr.frame

data class Frame(
    val size: FrameSize,
    val frameCropRect:FrameCropRect,
    val imgData:ByteArray
) {

    // Image data is compared by content, not by array identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Frame

        if (size != other.size) return false
        if (frameCropRect != other.frameCropRect) return false
        return imgData.contentEquals(other.imgData)
    }

    override fun hashCode(): Int {
        var result = size.hashCode()
        result = 31 * result + frameCropRect.hashCode()
        // contentHashCode pairs with contentEquals in equals, keeping the two consistent for
        // hash-based collections.
        result = 31 * result + imgData.contentHashCode()
        return result
    }
}
