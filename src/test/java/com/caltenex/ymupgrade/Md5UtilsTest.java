/*
 * Checks Md5Utils with the MD5 of "abc" and with a path that does not exist.
 */
package com.caltenex.ymupgrade;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Md5UtilsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checksTheFilesMd5() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes());
        String md5 = "900150983cd24fb0d6963f7d28e17f72";

        assertTrue(Md5Utils.checkFirmwareFileMd5(md5, file.getPath()));
        // The missing file throws inside the check, which turns the exception into false instead
        // of letting it escape.
        assertFalse(Md5Utils.checkFirmwareFileMd5(md5, file.getPath() + ".missing"));
    }
}
