/*
 * Deletes a directory tree depth first, removing children before their parent.
 */
package mmd.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/**
	 * ディレクトリを中身ごと削除する. 消せないものがあればIOException.
	 */
	public static void deleteDirectory(final File dir) throws IOException {
		// listFiles is null for a plain file, so the recursion stops at files.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		// A failed delete is an error only while the path still exists.
		if (!dir.delete() && dir.exists()) {
			throw new IOException("Unable to delete " + dir);
		}
	}
}
