/*
 * safeGet returns the given list itself, or a new empty ArrayList when it is null.
 */
package jp.dalnodor.mikumikuphoto.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection関連のutilクラス
 *
 */
public class CollectionUtil {

	/**
	 * Listのnullを回避する
	 *
	 * @param list
	 * @return null以外のlist
	 */
	public static <T> List<T> safeGet(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}
}
