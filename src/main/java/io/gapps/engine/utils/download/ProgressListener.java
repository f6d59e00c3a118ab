/*
 * Callback that receives an integer progress value whenever it changes.
 */
package io.gapps.engine.utils.download;

public interface ProgressListener {

    void onProgressChanged(int progress);
}
