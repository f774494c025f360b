/*
 * Float and double clamping, plus small element-wise helpers for float arrays: scaling, product,
 * sum and linear interpolation.
 */
package mmd.util;

public class MathUtil {

	/**
	 * Symmetric clamp to [-max, max]: with max 3, an input of 5 gives 3 and -5 gives -3.
	 */
	public static double clamp(final double value,final double max){
		return clamp(value,-max,max);
	}

	public static float clamp(final float value,final float max){
		return clamp(value,-max,max);
	}

	public static double clamp(final double value,final double min,final double max){
		return Math.max(Math.min(value, max), min);
	}

	public static float clamp(final float value,final float min,final float max){
		return Math.max(Math.min(value, max), min);
	}

	public static float[] mul(final float[] a,final float b){
		float[] result=new float[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = a[i] * b;
		}
		return result;
	}


	/**
	 * The result has aComponent entries, but only the first bComponent are computed and the rest
	 * stay 0, as in add below. So bComponent must not exceed aComponent or either array's length.
	 */
	public static float[] mul(final float[] a, final float[] b, final int aComponent, final int bComponent) {
		float[] result=new float[aComponent];
		for (int i=0;i<bComponent;i++) {
			result[i] = a[i] * b[i];
		}
		return result;
	}

	public static float[] add(final float[] a, final float[] b, final int aComponent, final int bComponent) {
		float[] result=new float[aComponent];
		for (int i=0;i<bComponent;i++) {
			result[i] = a[i] + b[i];
		}
		return result;
	}

	public static float[] lerp(final float[] a,final float[] b,final float f){
		if(a.length!=b.length)
			throw new IllegalArgumentException();
		float[] result=new float[a.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = lerp(a[i], b[i], f);
		}
		return result;
	}

	/**
	 * An f of 0 gives a and an f of 1 gives b; lerp(2, 6, 0.25) = 2 + 4*0.25 = 3.
	 */
	public static float lerp(float a, float b, float f) {
		return a+(b-a)*f;
	}
}
