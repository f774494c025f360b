/*
 * Holds a rotation as four public floats that callers read and write directly. Every operation
 * writes only into this instance and returns nothing or this, so one object can be reused as
 * scratch space while the arguments stay unchanged. Rotations are built from an angle and axis or
 * from X/Y/Z angles, composed with multiplyLocal and blended with nlerp or slerp. They are then
 * turned into a Matrix44 or back into angles.
 */
package mmd.type;

/**
 * 回転を表す四元数(x, y, z, w). 右手系で、行列はMatrix44と同じ行ベクトル用(v * m)の並びで作る.
 */
public class Quaternion {

	/**
	 * 共有の単位四元数. どのメソッドも引数には書き込まない.
	 */
	public static final Quaternion IDENTIFY = new Quaternion();

	public float x;
	public float y;
	public float z;
	public float w;

	public Quaternion() {
		this(0F, 0F, 0F, 1F);
	}

	public Quaternion(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public Quaternion(Quaternion q) {
		set(q);
	}

	public void set(Quaternion q) {
		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;
	}

	public void loadIdentify() {
		x = y = z = 0F;
		w = 1F;
	}

	/** this = this * q (行ベクトルでは q の回転が先にかかる) */
	public void multiplyLocal(Quaternion q) {
		float nx = w * q.x + x * q.w + y * q.z - z * q.y;
		float ny = w * q.y - x * q.z + y * q.w + z * q.x;
		float nz = w * q.z + x * q.y - y * q.x + z * q.w;
		w = w * q.w - x * q.x - y * q.y - z * q.z;
		x = nx;
		y = ny;
		z = nz;
	}

	/** 単位四元数を回転行列にする. 平行移動(m[3])は0になる. */
	public void toRotationMatrix(Matrix44 matrix) {
		// Row 3 and column 3 come from loadIdentity, and only the upper 3x3 is written afterwards.
		// The entries are laid out for row vectors, so m[0][1] holds 2(xy + wz), the transpose of
		// the column-vector form.
		float m[][] = matrix.m;
		matrix.loadIdentity();
		m[0][0] = 1F - 2F * (y * y + z * z);
		m[0][1] = 2F * (x * y + w * z);
		m[0][2] = 2F * (x * z - w * y);
		m[1][0] = 2F * (x * y - w * z);
		m[1][1] = 1F - 2F * (x * x + z * z);
		m[1][2] = 2F * (y * z + w * x);
		m[2][0] = 2F * (x * z + w * y);
		m[2][1] = 2F * (y * z - w * x);
		m[2][2] = 1F - 2F * (x * x + y * y);
	}

	/** axisは正規化済みであること. */
	public void fromAngleAxis(float angle, Vector3 axis) {
		// Half the angle goes into the sine and cosine. For example, angle π about (0, 0, 1) gives
		// sin(π/2) = 1 and cos(π/2) = 0, so the result is (0, 0, 1, 0).
		float s = (float) Math.sin(angle * 0.5);
		setValue(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(angle * 0.5));
	}

	public void normalizeLocal() {
		// A zero quaternion gives length 0, so n becomes infinity and every field becomes NaN. The
		// input must be nonzero.
		float n = (float) (1.0 / Math.sqrt(x * x + y * y + z * z + w * w));
		setValue(x * n, y * n, z * n, w * n);
	}

	/** this = a と b の線形補間を正規化したもの(近い方の向きで補間). */
	public void nlerp(Quaternion a, Quaternion b, float t) {
		// q and -q are the same rotation, so a negative dot product negates b's weight to blend
		// toward -b along the shorter arc. normalizeLocal then restores the unit length that the
		// straight blend shortens.
		float s = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w < 0F ? -t : t;
		setValue(a.x * (1F - t) + b.x * s, a.y * (1F - t) + b.y * s, a.z * (1F - t) + b.z * s, a.w * (1F - t) + b.w * s);
		normalizeLocal();
	}

	/** this = a から b への球面線形補間. thisを返す. */
	public Quaternion slerp(Quaternion a, Quaternion b, float t) {
		// This is the 4D dot product, and after the sign flip it lies in [0, 1] for unit inputs.
		double cos = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
		double sign = cos < 0 ? -1 : 1;
		cos *= sign;
		double s0 = 1 - t, s1 = t;
		// Near cos = 1 the angle is tiny and sin(theta) approaches zero, so the linear weights 1 -
		// t and t are kept instead of dividing.
		if (cos < 0.9999) {
			double theta = Math.acos(cos), sin = Math.sin(theta);
			// Example: theta = π/4 and t = 0.5 give s0 = s1 = sin(π/8) / sin(π/4) ≈ 0.3827 /
			// 0.7071 ≈ 0.541.
			s0 = Math.sin((1 - t) * theta) / sin;
			s1 = Math.sin(t * theta) / sin;
		}
		// Only b's weight takes the sign, which is the same as interpolating toward -b.
		s1 *= sign;
		setValue((float) (a.x * s0 + b.x * s1), (float) (a.y * s0 + b.y * s1), (float) (a.z * s0 + b.z * s1), (float) (a.w * s0 + b.w * s1));
		return this;
	}

	/**
	 * Allocates a new 3-element array on every call; the overload below fills an array the caller
	 * reuses.
	 */
	public float[] toAngles() {
		return toAngles(new float[3]);
	}

	/**
	 * X, Y, Z軸まわりの角度(ラジアン)にする. 行ベクトルにX, Y, Zの順に回転をかけたものとして分解する.
	 */
	public float[] toAngles(float[] angles) {
		angles[0] = (float) Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y));
		// Rounding can push the argument slightly past ±1, where asin returns NaN, so it is
		// clamped first. At the limit the Y angle is exactly ±π/2.
		angles[1] = (float) Math.asin(Math.max(-1, Math.min(1, 2 * (w * y - z * x))));
		angles[2] = (float) Math.atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z));
		return angles;
	}

	/** toAnglesの逆. */
	public void fromAngles(float[] angles) {
		// Each half angle gives one cosine and sine pair, and the products combine them in the
		// same X, Y, Z order that toAngles undoes.
		double cx = Math.cos(angles[0] * 0.5), sx = Math.sin(angles[0] * 0.5);
		double cy = Math.cos(angles[1] * 0.5), sy = Math.sin(angles[1] * 0.5);
		double cz = Math.cos(angles[2] * 0.5), sz = Math.sin(angles[2] * 0.5);
		setValue((float) (sx * cy * cz - cx * sy * sz), (float) (cx * sy * cz + sx * cy * sz),
				(float) (cx * cy * sz - sx * sy * cz), (float) (cx * cy * cz + sx * sy * sz));
	}

	private void setValue(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	@Override
	public String toString() {
		return "Quaternion [x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
	}
}
