/*
 * Makes random event keys and reads a file into a Base64 string.
 */
package com.valnotro.cloudlib.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public class StringUtil {

    /**
     * 每个页面实例各自的事件 key
     */
    public static String getEventKey() {
        // A random UUID in its 36-character text form, so two calls practically never collide.
        return UUID.randomUUID().toString();
    }

    /**
     * Reads the whole file into memory before encoding, so memory use grows with file size. An
     * empty file gives "".
     */
    public static String fileToBase64(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            // NO_WRAP leaves out line breaks, so the result is one unbroken line.
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Closing in finally releases the file even when a read throws.
            fis.close();
        }
    }
}
