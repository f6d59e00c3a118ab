package io.gapps.engine.utils.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    @Test
    public void aNameThatLeavesTheFolderWritesNothingAndGivesNull() throws Exception {
        File parent = Files.createTempDirectory("apk").toFile();
        File folder = new File(parent, "cache");
        folder.mkdir();

        File apk = new ApkDownloader(progress -> { }).download(folder, "http://localhost:1/..%2Fescaped.apk");

        assertNull(apk);
        assertFalse(new File(parent, "escaped.apk").exists());
    }
}
