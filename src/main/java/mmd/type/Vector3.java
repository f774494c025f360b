/*
 * Provides a mutable 3-component float vector whose methods mostly overwrite this instance rather
 * than return new objects. add, sub, transform and rotate pass this as an argument to a
 * setValueWith method. The componentwise and matrix forms allow that, but setValueWithCrossProduct
 * does not. Only getNormalizedValue, lerp, createArray and toArray return new objects.
 */
package mmd.type;

/**
 * 3次元ベクタ.
 */
public class Vector3 {

	/**
	 * Shared instance with public fields, so any mutating call on it changes it for every user.
	 */
	public static final Vector3 ZERO = new Vector3(0, 0, 0);

	public float x;
	public float y;
	public float z;

	public Vector3() {
		this(0F, 0F, 0F);
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Throws IllegalArgumentException for null or fewer than three elements; extra elements are
	 * ignored.
	 */
	public Vector3(float[] array) {
		setValue(array);
	}

	public Vector3(Vector3 vector) {
		setValue(vector);
	}

	public void loadZero() {
		x = 0.0F;
		y = 0.0F;
		z = 0.0F;
	}

	public void setValue(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setValue(Vector3 vec) {
		x = vec.x;
		y = vec.y;
		z = vec.z;
	}

	public void setValue(float[] array) {
		if (array == null || array.length < 3) throw new IllegalArgumentException("length < 3");
		x = array[0];
		y = array[1];
		z = array[2];
	}

	public void setValueWithAdd(Vector3 a, Vector3 b) {
		x = a.x + b.x;
		y = a.y + b.y;
		z = a.z + b.z;
	}

	public void setValueWithSub(Vector3 a, Vector3 b) {
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
	}

	public void sub(Vector3 vector) {
		setValueWithSub(this, vector);
	}

	/** this = a + f * b */
	public void setValueWithMulAdd(Vector3 a, Vector3 b, float f) {
		x = a.x + b.x * f;
		y = a.y + b.y * f;
		z = a.z + b.z * f;
	}

	/** this = this / |this| */
	public void normalize() {
		// A zero vector makes d infinite and 0 times infinity, so every component becomes NaN.
		double d = 1.0D / Math.sqrt(norm());
		x = (float) (x * d);
		y = (float) (y * d);
		z = (float) (z * d);
	}

	/** norm = this**内積** this. */
	public float norm() {
		// This is the squared length, with no square root: (3, 4, 0) gives 25.
		return x * x + y * y + z * z;
	}

	/**
	 * 引数のVector3との内積を返す.<br>
	 * return this**dot** vector;
	 * */
	public double dotProduct(Vector3 vector) {
		// Multiplied in float and widened to double only on return.
		return x * vector.x + y * vector.y + z * vector.z;
	}

	/** this = a x b */
	public void setValueWithCrossProduct(Vector3 a, Vector3 b) {
		// x is written before y and z read a.x and b.x, so a and b must not be this. For example,
		// (1, 0, 0) x (0, 1, 0) gives (0, 0, 1).
		x = a.y * b.z - a.z * b.y;
		y = a.z * b.x - a.x * b.z;
		z = a.x * b.y - a.y * b.x;
	}

	public void setValueWithLerp(Vector3 a, Vector3 b, float f) {
		// f = 0 gives a, and f = 1 gives b.
		float oneMinusF = 1.0F - f;
		x = a.x * oneMinusF + b.x * f;
		y = a.y * oneMinusF + b.y * f;
		z = a.z * oneMinusF + b.z * f;
	}

	public static Vector3[] createArray(int length) {
		Vector3 vectors[] = new Vector3[length];
		// Each slot gets its own zero vector.
		for (int i = 0; i < length; i++) vectors[i] = new Vector3();

		return vectors;
	}

	public void transform(Matrix44 matrix) {
		setValueWithTransform(this, matrix);
	}

	public void rotate(Matrix44 matrix) {
		setValueWithRotate(this, matrix);
	}

	/** this = vector * matrix */
	public void setValueWithTransform(Vector3 vector, Matrix44 matrix) {
		// Copies the input to doubles first, so vector may be this. Row 3 adds the translation, as
		// for a point with w = 1.
		double vx = vector.x;
		double vy = vector.y;
		double vz = vector.z;
		x = (float) (vx * matrix.m[0][0] + vy * matrix.m[1][0] + vz * matrix.m[2][0] + matrix.m[3][0]);
		y = (float) (vx * matrix.m[0][1] + vy * matrix.m[1][1] + vz * matrix.m[2][1] + matrix.m[3][1]);
		z = (float) (vx * matrix.m[0][2] + vy * matrix.m[1][2] + vz * matrix.m[2][2] + matrix.m[3][2]);
	}

	/**
	 * 平行移動成分(m[3])を除いて変換する.<br>
	 * this = vector * matrix(上位3行3列の要素のみ)
	 */
	public void setValueWithRotate(Vector3 vector, Matrix44 matrix) {
		double vx = vector.x;
		double vy = vector.y;
		double vz = vector.z;
		// Same as setValueWithTransform without row 3, so only the rotation and scale part
		// applies, as for a direction.
		x = (float) (vx * matrix.m[0][0] + vy * matrix.m[1][0] + vz * matrix.m[2][0]);
		y = (float) (vx * matrix.m[0][1] + vy * matrix.m[1][1] + vz * matrix.m[2][1]);
		z = (float) (vx * matrix.m[0][2] + vy * matrix.m[1][2] + vz * matrix.m[2][2]);
	}

	/** this / |this| を新しいVector3で返す(thisは変更しない). */
	public Vector3 getNormalizedValue() {
		// A zero vector gives NaN components, as in normalize.
		double d = 1.0D / Math.sqrt(x * x + y * y + z * z);
		return new Vector3((float) (x * d), (float) (y * d), (float) (z * d));
	}

	public static Vector3 lerp(Vector3 from, Vector3 to, float f) {
		// f = 0 returns a copy of from and f = 1 a copy of to; values outside 0 to 1 extrapolate.
		return new Vector3(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f, from.z
				+ (to.z - from.z) * f);
	}

	public void add(Vector3 vector) {
		setValueWithAdd(this, vector);
	}

	/** (x, y, z) = (x, y, z) * f */
	public void mul(float f) {
		x *= f;
		y *= f;
		z *= f;
	}

	/** (x, y, z) = (-x, -y, -z) */
	public void negative() {
		x = -x;
		y = -y;
		z = -z;
	}

	/** (x, y, z) を配列に変換. */
	public float[] toArray() {
		return new float[] { x, y, z };
	}

	@Override
	public String toString() {
		return "Vector3 [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
