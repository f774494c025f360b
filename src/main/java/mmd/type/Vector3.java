package mmd.type;

/**
 * 3次元ベクタ.
 */
public class Vector3 {

	/**
	 * A shared, mutable instance. Calling a setter on it changes it for every user.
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
	 * The array needs at least three entries. Any extra entries are ignored.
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

	public void setValue(float[] sarray) {
		if (sarray == null || sarray.length < 3) throw new IllegalArgumentException("length < 3");
		x = sarray[0];
		y = sarray[1];
		z = sarray[2];
	}

	public void setValueWithAdd(Vector3 vector, Vector3 vector1) {
		x = vector.x + vector1.x;
		y = vector.y + vector1.y;
		z = vector.z + vector1.z;
	}

	public void setValueWithSub(Vector3 vector, Vector3 vector1) {
		x = vector.x - vector1.x;
		y = vector.y - vector1.y;
		z = vector.z - vector1.z;
	}

	public void sub(Vector3 vector) {
		setValueWithSub(this, vector);
	}

	/** this = vector + f * vector1 */
	public void setValueWithMulAdd(Vector3 vector, Vector3 vector1, float f) {
		x = vector.x + vector1.x * f;
		y = vector.y + vector1.y * f;
		z = vector.z + vector1.z * f;
	}

	/** this = this / |this| */
	public void normalize() {
		// A zero vector gives 1 / 0 = Infinity, and every component becomes NaN.
		double d = 1.0D / Math.sqrt(norm());
		x = (float) ((double) x * d);
		y = (float) ((double) y * d);
		z = (float) ((double) z * d);
	}

	/** norm = this**内積** this. */
	public float norm() {
		// Squared length, with no square root: (3, 4, 0) gives 25.
		return x * x + y * y + z * z;
	}

	/**
	 * 引数のVector3との内積を返す.<br>
	 * return this**dot** vector;
	 * */
	public double dotProduct(Vector3 vector) {
		// The products are summed in float and only then widened to double.
		return x * vector.x + y * vector.y + z * vector.z;
	}

	/** this = vector x vector1 */
	public void setValueWithCrossProduct(Vector3 vector, Vector3 vector1) {
		// Components are written one by one, so passing this as either argument corrupts the later
		// components.
		x = vector.y * vector1.z - vector.z * vector1.y;
		y = vector.z * vector1.x - vector.x * vector1.z;
		z = vector.x * vector1.y - vector.y * vector1.x;
	}

	public void setValueWithLerp(Vector3 vector, Vector3 vector1, float f) {
		// f = 0 gives vector, and f = 1 gives vector1.
		float f1 = 1.0F - f;
		x = vector.x * f1 + vector1.x * f;
		y = vector.y * f1 + vector1.y * f;
		z = vector.z * f1 + vector1.z * f;
	}

	public static Vector3[] createArray(int i) {
		Vector3 avector3[] = new Vector3[i];
		for (int j = 0; j < i; j++) avector3[j] = new Vector3();

		return avector3;
	}

	public void transform(Matrix44 matrix) {
		setValueWithTransform(this, matrix);
	}

	public void rotate(Matrix44 matrix) {
		setValueWithRotate(this, matrix);
	}

	/** this = vector * matrix */
	public void setValueWithTransform(Vector3 vector, Matrix44 matrix) {
		// The inputs are read first, so vector may be this.
		double d = vector.x;
		double d1 = vector.y;
		double d2 = vector.z;
		x = (float) (d * (double) matrix.m[0][0] + d1 * (double) matrix.m[1][0] + d2 * (double) matrix.m[2][0] + (double) matrix.m[3][0]);
		y = (float) (d * (double) matrix.m[0][1] + d1 * (double) matrix.m[1][1] + d2 * (double) matrix.m[2][1] + (double) matrix.m[3][1]);
		z = (float) (d * (double) matrix.m[0][2] + d1 * (double) matrix.m[1][2] + d2 * (double) matrix.m[2][2] + (double) matrix.m[3][2]);
	}

	/**
	 * 平行移動成分(m[3])を除いて変換する.<br>
	 * this = vector * matrix(上位3行3列の要素のみ)
	 */
	public void setValueWithRotate(Vector3 vector, Matrix44 matrix) {
		// The inputs are read first, so vector may be this.
		double d = vector.x;
		double d1 = vector.y;
		double d2 = vector.z;
		x = (float) (d * (double) matrix.m[0][0] + d1 * (double) matrix.m[1][0] + d2 * (double) matrix.m[2][0]);
		y = (float) (d * (double) matrix.m[0][1] + d1 * (double) matrix.m[1][1] + d2 * (double) matrix.m[2][1]);
		z = (float) (d * (double) matrix.m[0][2] + d1 * (double) matrix.m[1][2] + d2 * (double) matrix.m[2][2]);
	}

	/** this / |this| を新しいVector3で返す(thisは変更しない). */
	public Vector3 getNormalizedValue() {
		// A zero vector yields NaN components.
		double d = 1.0D / Math.sqrt(x * x + y * y + z * z);
		return new Vector3((float) ((double) x * d), (float) ((double) y * d), (float) ((double) z * d));
	}

	/**
	 * Returns a new vector. With f = 0.25, going from (0, 0, 0) to (4, 0, 0) gives (1, 0, 0).
	 */
	public static Vector3 lerp(Vector3 vector3, Vector3 vector3_1, float f) {
		return new Vector3(vector3.x + (vector3_1.x - vector3.x) * f, vector3.y + (vector3_1.y - vector3.y) * f, vector3.z
				+ (vector3_1.z - vector3.z) * f);
	}

	public void add(Vector3 vector3) {
		setValueWithAdd(this, vector3);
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
