/*
 * Provides a 4x4 float matrix stored as m[row][col]; each operation writes its result into this
 * instance. A private scratch array lets multiplyLocal and loadInverse build the result before
 * overwriting m, so an argument may be this matrix itself. Vector3 applies it as a row vector
 * times the matrix, with the translation in row 3.
 */
package mmd.type;

import java.util.Arrays;

public class Matrix44 {
	public float m[][];
	/**
	 * Private working area. Results are built here first and then copied into m.
	 */
	private final float scratch[][];

	public Matrix44() {
		m = new float[4][4];
		scratch = new float[4][4];
	}

	public void multiplyLocal(Matrix44 m2) {
		multiplyLocal(this, m2);
	}

	/**
	 * Builds m1 * m2 in scratch and copies it at the end, so m1 or m2 may be this;
	 * multiplyLocal(m2) therefore gives this = this * m2.
	 */
	public void multiplyLocal(Matrix44 m1, Matrix44 m2) {
		for (int i = 0; i < 4; i++) {
			scratch[i][0] = m1.m[i][0] * m2.m[0][0] + m1.m[i][1] * m2.m[1][0] + m1.m[i][2] * m2.m[2][0] + m1.m[i][3] * m2.m[3][0];
			scratch[i][1] = m1.m[i][0] * m2.m[0][1] + m1.m[i][1] * m2.m[1][1] + m1.m[i][2] * m2.m[2][1] + m1.m[i][3] * m2.m[3][1];
			scratch[i][2] = m1.m[i][0] * m2.m[0][2] + m1.m[i][1] * m2.m[1][2] + m1.m[i][2] * m2.m[2][2] + m1.m[i][3] * m2.m[3][2];
			scratch[i][3] = m1.m[i][0] * m2.m[0][3] + m1.m[i][1] * m2.m[1][3] + m1.m[i][2] * m2.m[2][3] + m1.m[i][3] * m2.m[3][3];
		}
		copy(scratch);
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
		for (int row = 0; row < 4; row++) {
			// The input is copied before loadIdentity overwrites m, which matters when m1 is this.
			for (int col = 0; col < 4; col++) scratch[row][col] = m1.m[row][col];

		}
		loadIdentity();
		for (int pivot = 0; pivot < 4; pivot++) {
			// Rows are never swapped, so a zero on the diagonal at this step makes d infinite and
			// the result turns to infinity or NaN.
			double d = 1.0D / scratch[pivot][pivot];
			for (int col = 0; col < 4; col++) {
				scratch[pivot][col] = (float) (scratch[pivot][col] * d);
				m[pivot][col] = (float) (m[pivot][col] * d);
			}
			// Clears the pivot column from every other row and applies the same row step to m. m
			// ends as the inverse once scratch becomes the identity.
			for (int row = 0; row < 4; row++) {
				if (pivot == row) continue;
				d = scratch[row][pivot];
				for (int col = 0; col < 4; col++) {
					scratch[row][col] = (float) (scratch[row][col] - d * scratch[pivot][col]);
					m[row][col] = (float) (m[row][col] - d * m[pivot][col]);
				}

			}

		}
	}

	/** this = m1 * f + m2 * (1 - f) */
	public void lerp(Matrix44 m1, Matrix44 m2, float f) {
		float a[][] = m1.m;
		float b[][] = m2.m;
		float c[][] = m;
		// f = 1 gives m1 and f = 0 gives m2, the reverse of Vector3.setValueWithLerp.
		float oneMinusF = 1.0F - f;
		for (int i = 0; i < 4; i++) {
			c[i][0] = a[i][0] * f + b[i][0] * oneMinusF;
			c[i][1] = a[i][1] * f + b[i][1] * oneMinusF;
			c[i][2] = a[i][2] * f + b[i][2] * oneMinusF;
			c[i][3] = a[i][3] * f + b[i][3] * oneMinusF;
		}

	}

	public void copy(Matrix44 mat) {
		copy(mat.m);
	}

	/**
	 * Reads only the first four entries of the first four rows of matrix.
	 */
	public void copy(float matrix[][]) {
		for (int i = 0; i < 4; i++) {
			m[i][0] = matrix[i][0];
			m[i][1] = matrix[i][1];
			m[i][2] = matrix[i][2];
			m[i][3] = matrix[i][3];
		}
		
	}

	public static Matrix44[] createArray(int length) {
		Matrix44 matrices[] = new Matrix44[length];
		// Each slot gets a new all-zero matrix, not the identity.
		for (int i = 0; i < length; i++) matrices[i] = new Matrix44();

		return matrices;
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
