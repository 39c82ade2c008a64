// Stand-in for the workflow host's AEFileUtils (the host is not in this repo).
package com.ixbenex.util;

import java.io.File;

public class AEFileUtils {
	/** Deletes the file if there is one; a null file is nothing to delete. */
	public static void deleteFile(File file) {
		if (file != null) {
			file.delete();
		}
	}
}
