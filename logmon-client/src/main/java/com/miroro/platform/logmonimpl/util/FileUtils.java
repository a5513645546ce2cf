/*
 * Accepts a string as a bare file name only when canonicalizing leaves its last name unchanged:
 * "a/b" fails.
 */
package com.miroro.platform.logmonimpl.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	public static boolean isValidFilename(String filename) {	
		try {
			File f = new File(filename);
			f = f.getCanonicalFile();
			return filename.equals(f.getName());
		} catch (IOException e) {
			return false;
		}
	}
}
