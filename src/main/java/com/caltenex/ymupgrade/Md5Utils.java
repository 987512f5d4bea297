/*
 * Streams a file through MD5 in 8 KiB reads and compares the hex digest with an expected string.
 * Any read or digest failure counts as a mismatch.
 */
package com.caltenex.ymupgrade;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * True only when the file at path can be read and the hex MD5 of its bytes equals md5, case
     * ignored.
     */
    public static boolean checkFirmwareFileMd5(String md5, String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file and blocks rather than return 0 for a non-empty
            // buffer, so the > 0 test ends the loop exactly at the end.
            for (int count; (count = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, count);
            }
            // Sign 1 makes the 16 digest bytes a non-negative number and %032x pads it, so a
            // digest starting 0x0f prints as 0f rather than f. A null md5 simply compares false.
            return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
