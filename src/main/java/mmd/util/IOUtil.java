/*
 * Static helpers for closing a stream without a checked exception and for matching a file name's
 * extension against a list.
 */
package mmd.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtil {

	/**
	 * nullなら何もしない. close時のIOExceptionは無視する.
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			/* ignore */
		}
	}

	/**
	 * A null file is false before its name is read.
	 */
	public static boolean isSameExtension(final File file, final String... exts) {
		return file != null && isSameExtension(file.getName(), exts);
	}

	/**
	 * 最後の"."より後ろが exts(ドットなし)のどれかと大文字小文字を無視して一致するか. nullや"."のない名前はfalse.
	 */
	public static boolean isSameExtension(final String name, final String... exts) {
		// For "a.tar.gz" only "gz" is compared. A name ending in "." yields an empty extension,
		// which matches only an empty entry in exts.
		int index = name == null ? -1 : name.lastIndexOf('.');
		if (index < 0) {
			return false;
		}
		String ext = name.substring(index + 1);
		for (String e : exts) {
			if (ext.equalsIgnoreCase(e)) {
				return true;
			}
		}
		return false;
	}
}
