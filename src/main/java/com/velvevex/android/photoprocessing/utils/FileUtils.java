/*
 * Reads an entire file into a byte array sized from File.length(), closing the stream on every
 * path.
 */
package com.velvevex.android.photoprocessing.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static byte[] readFileToByteArray(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The length is cast to int, so the file must fit in a single Java array.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                // read can return fewer bytes than asked for, so the loop continues until the
                // array is full; -1 before then means the file ended early and fails with an
                // IOException.
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("Unexpected end of " + file);
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }
}
