/*
 * Reads a whole file into a string and writes a string over a file, each in a given charset. Each
 * method closes its stream in finally, even when reading or writing fails.
 */
package com.velvovia.vpn.helper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static String readFile(String path, String charset) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Copies in 4 KB chunks until read returns -1. Decoding happens once at the end, so a
            // multi-byte character split across chunks is still decoded whole.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the whole file with the text.
     */
    public static void writeFile(String path, String text, String charset) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes(charset));
        } finally {
            out.close();
        }
    }
}
