package com.ralnevan.android.cn.autoupdate;

import com.ralnevan.android.utils.Encrypt;
import com.ralnevan.android.utils.MLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a downloaded file, as lower-case hex, to compare with the md5 of the update info.
 */
public class MD5 {
    private static final String TAG = "MD5";

    /**
     * @param filePath the file to check
     * @return the 32 lower-case hex digits of the file's MD5, or null when the file cannot be read
     */
    public static String fileCheckSum(String filePath) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return Encrypt.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            MLog.e(TAG, "no MD5 digest: " + e);
        } catch (IOException e) {
            MLog.e(TAG, "cannot read " + filePath + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
        return null;
    }
}
