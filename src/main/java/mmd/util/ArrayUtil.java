/*
 * Bounds checks on arrays: an index passes only when it lies from 0 to length minus one, so for
 * length 3, -1 and 3 fail.
 */
package mmd.util;

public class ArrayUtil {

	public static <X> boolean isAvailableRange(final X[] array,final int index){
		return index > -1 && index < array.length;
	}

	public static <X> boolean isNotAvailableRange(final X[] array,final int index){
		return !isAvailableRange(array, index);
	}

	public static boolean isAvailableRange(final float[] array,final int index){
		return index > -1 && index < array.length;
	}

	public static boolean isAvailableRange(final int[] array,final int index){
		return index > -1 && index < array.length;
	}
}
