package io.gapps.engine;

public final class AppIds {

    public static final class ViewIds {
        public static final int fullscreen_camera_layout = R.id.fullscreen_camera_layout;
        public static final int cameraSView = R.id.cameraSView;
        public static final int qrScanFrameBg = R.id.qrScanFrameBg;
        public static final int qrScanFrame = R.id.qrScanFrame;
        public static final int qrScanVText = R.id.qrScanVText;
        public static final int processingLayout = R.id.processingLayout;
        public static final int processingIndicator = R.id.processingIndicator;
        public static final int mainStatusText = R.id.mainStatusText;
        public static final int mainScanButton = R.id.mainScanButton;
        public static final int mainDownloadProgress = R.id.mainDownloadProgress;
    }
}
