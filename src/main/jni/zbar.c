/* ZbarManager.decode: finds a QR code in the grey plane of an NV21 preview frame with libzbar. */
#include <jni.h>
#include <stdlib.h>
#include <zbar.h>

JNIEXPORT jstring JNICALL Java_io_gapps_engine_utils_qr_decoder_ZbarManager_decode(
        JNIEnv *env, jobject self, jbyteArray data, jint width, jint height, jboolean isCrop,
        jint cropX, jint cropY, jint cropWidth, jint cropHeight) {
    unsigned long size = (unsigned long) width * height;
    jbyte *grey = malloc(size);
    (*env)->GetByteArrayRegion(env, data, 0, size, grey);
    if ((*env)->ExceptionCheck(env)) {
        free(grey);
        return NULL;
    }

    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 0);
    zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_ENABLE, 1);
    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, width, height);
    if (isCrop) {
        zbar_image_set_crop(image, cropX, cropY, cropWidth, cropHeight);
    }
    zbar_image_set_data(image, grey, size, zbar_image_free_data);

    jstring result = NULL;
    if (zbar_scan_image(scanner, image) > 0) {
        result = (*env)->NewStringUTF(env, zbar_symbol_get_data(zbar_image_first_symbol(image)));
    }
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return result;
}
