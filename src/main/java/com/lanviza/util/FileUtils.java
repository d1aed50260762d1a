/*
 * Reads whole files as UTF-8 text and writes byte arrays to files, overwriting existing content
 * and closing streams in finally blocks.
 */
package com.lanviza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static String readFile(File file) throws IOException {
		long size = file.length();
		FileInputStream inputStream = new FileInputStream(file);
	
		// The size is taken once, and a file over Integer.MAX_VALUE bytes overflows this cast.
		byte[] bytes = new byte[(int)size];
	
		int position = 0;
		try {
			while(position < bytes.length)
			{
				// read may return fewer bytes than asked for, so this loops until the buffer is
				// full. An early end of file leaves the remaining bytes as zero.
				int read = inputStream.read(bytes, position, bytes.length - position);
				if (read <= 0)
					break;
				position += read;
			}
		} finally {
			inputStream.close();
		}

		return new String(bytes, "UTF-8");
	}

    public static String readFile(String path) throws IOException {
        return readFile(new File(path));
    }

	public static void writeFile(String path, byte[] bytes) throws IOException {
		writeFile(new File(path), bytes);
	}

	public static void writeFile(File file, byte[] bytes) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(file);
		try {
			outputStream.write(bytes);
			outputStream.flush();
		} finally {
			outputStream.close();
		}
	}

	public static boolean tryWriteFile(File file, byte[] bytes) {
		try {
			writeFile(file, bytes);
			return true;
		} catch (IOException e) {
			// An IOException gives false, while runtime exceptions still propagate.
			return false;
		}
	}
}
