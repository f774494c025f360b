/*
 * Null-tolerant string checks: null and "" both count as empty, and equals treats two nulls as
 * equal.
 */
package mmd.util;

public class StringUtil {

	public static boolean isEmpty(final String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(final String s) {
		return !isEmpty(s);
	}

	public static boolean equals(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * sが空(nullか"")ならdefを返す.
	 */
	public static String defaultString(final String s, final String def) {
		return isEmpty(s) ? def : s;
	}
}
