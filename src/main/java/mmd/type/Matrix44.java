package mmd.type;

import java.util.Arrays;

/**
 * Row-major 4x4 matrix used with row vectors (v * m), with translation in row 3.
 */
public class Matrix44 {
	public float m[][];
	/**
	 * Scratch space shared by multiplyLocal and loadInverse. Concurrent calls on one instance
	 * overwrite each other's work.
	 */
	private final float _array_temp[][];

	public Matrix44() {
		m = new float[4][4];
		_array_temp = new float[4][4];
	}

	public void multiplyLocal(Matrix44 m2) {
		multiplyLocal(this, m2);
	}

	/**
	 * this = m1 * m2. The product is built in scratch first, so m1 or m2 may be this.
	 */
	public void multiplyLocal(Matrix44 m1, Matrix44 m2) {
		float array_temp[][] = _array_temp;
		for (int i = 0; i < 4; i++) {
			array_temp[i][0] = m1.m[i][0] * m2.m[0][0] + m1.m[i][1] * m2.m[1][0] + m1.m[i][2] * m2.m[2][0] + m1.m[i][3] * m2.m[3][0];
			array_temp[i][1] = m1.m[i][0] * m2.m[0][1] + m1.m[i][1] * m2.m[1][1] + m1.m[i][2] * m2.m[2][1] + m1.m[i][3] * m2.m[3][1];
			array_temp[i][2] = m1.m[i][0] * m2.m[0][2] + m1.m[i][1] * m2.m[1][2] + m1.m[i][2] * m2.m[2][2] + m1.m[i][3] * m2.m[3][2];
			array_temp[i][3] = m1.m[i][0] * m2.m[0][3] + m1.m[i][1] * m2.m[1][3] + m1.m[i][2] * m2.m[2][3] + m1.m[i][3] * m2.m[3][3];
		}
		copy(array_temp);
	}

	public void loadIdentity() {
		m[0][1] = m[0][2] = m[0][3] = 0.0F;
		m[1][0] = m[1][2] = m[1][3] = 0.0F;
		m[2][0] = m[2][1] = m[2][3] = 0.0F;
		m[3][0] = m[3][1] = m[3][2] = 0.0F;
		m[0][0] = m[1][1] = m[2][2] = m[3][3] = 1.0F;
	}

	/** ガウス・ジョルダン法で m1 の逆行列を求める(ピボット選択なし). */
	public void loadInverse(Matrix44 m1) {
		// Works on a copy of m1, so m1 may be this.
		float array_temp[][] = _array_temp;
		for (int i = 0; i < 4; i++) {
			for (int i1 = 0; i1 < 4; i1++) array_temp[i][i1] = m1.m[i][i1];

		}
		// m starts as the identity and receives the same row operations, ending as the inverse.
		loadIdentity();
		for (int i2 = 0; i2 < 4; i2++) {
			// A zero diagonal entry here produces infinite or NaN results instead of throwing.
			double d = 1.0D / (double) array_temp[i2][i2];
			for (int j2 = 0; j2 < 4; j2++) {
				array_temp[i2][j2] = (float) ((double) array_temp[i2][j2] * d);
				m[i2][j2] = (float) ((double) m[i2][j2] * d);
			}
			for (int j4 = 0; j4 < 4; j4++) {
				if (i2 == j4) continue;
				d = array_temp[j4][i2];
				for (int l5 = 0; l5 < 4; l5++) {
					array_temp[j4][l5] = (float) ((double) array_temp[j4][l5] - d * (double) array_temp[i2][l5]);
					m[j4][l5] = (float) ((double) m[j4][l5] - d * (double) m[i2][l5]);
				}

			}

		}
	}

	/** this = m1 * f + m2 * (1 - f) */
	public void lerp(Matrix44 m1, Matrix44 m2, float f) {
		float a[][] = m1.m;
		float b[][] = m2.m;
		float c[][] = m;
		// Note that f weights the first matrix here, while Vector3.setValueWithLerp weights the
		// second.
		float _tmp = 1.0F - f;
		for (int i = 0; i < 4; i++) {
			c[i][0] = a[i][0] * f + b[i][0] * _tmp;
			c[i][1] = a[i][1] * f + b[i][1] * _tmp;
			c[i][2] = a[i][2] * f + b[i][2] * _tmp;
			c[i][3] = a[i][3] * f + b[i][3] * _tmp;
		}

	}

	public void copy(Matrix44 mat) {
		copy(mat.m);
	}

	/**
	 * Reads only the first four entries of the first four rows.
	 */
	public void copy(float matrix[][]) {
		for (int i = 0; i < 4; i++) {
			m[i][0] = matrix[i][0];
			m[i][1] = matrix[i][1];
			m[i][2] = matrix[i][2];
			m[i][3] = matrix[i][3];
		}
		
	}

	/**
	 * Each slot gets its own zero-filled matrix, not an identity matrix.
	 */
	public static Matrix44[] createArray(int i) {
		Matrix44 amatrix[] = new Matrix44[i];
		for (int j = 0; j < i; j++) amatrix[j] = new Matrix44();

		return amatrix;
	}
	
	@Override
	public String toString() {
		return "Matrix44 [m=" 
		+ Arrays.toString(m[0]) + ", "
		+ Arrays.toString(m[1]) + ", "
		+ Arrays.toString(m[2]) + ", "
		+ Arrays.toString(m[3]) 
		+ "]";
	}
}
