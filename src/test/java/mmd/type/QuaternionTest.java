/*
 * Pins the conventions of Quaternion and Matrix44: the direction of rotation with row vectors, the
 * order in which multiplyLocal applies turns, that slerp writes only into its receiver, and that
 * toAngles and fromAngles undo each other. axis builds a quaternion from an angle and an axis, and
 * rotate applies its rotation matrix to a point.
 */
package mmd.type;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuaternionTest {

	private static Quaternion axis(float angle, float x, float y, float z) {
		Quaternion q = new Quaternion();
		q.fromAngleAxis(angle, new Vector3(x, y, z));
		return q;
	}

	private static Vector3 rotate(Quaternion q, float x, float y, float z) {
		Matrix44 m = new Matrix44();
		q.toRotationMatrix(m);
		Vector3 v = new Vector3(x, y, z);
		v.transform(m);
		return v;
	}

	@Test
	public void productOrderAndMatrixLayout() {
		float r = (float) Math.PI / 2;
		// +90° about X takes y to z (row vector times matrix)
		assertEquals(1f, rotate(axis(r, 1, 0, 0), 0, 1, 0).z, 1e-6);
		// a.multiplyLocal(b) turns by b first: z -> x about Y, then x stays about X
		Quaternion q = axis(r, 1, 0, 0);
		q.multiplyLocal(axis(r, 0, 1, 0));
		assertEquals(1f, rotate(q, 0, 0, 1).x, 1e-6);
		// slerp leaves the shared identity alone
		Quaternion half = new Quaternion().slerp(Quaternion.IDENTIFY, axis(r, 1, 0, 0), 0.5f);
		// Slerp halfway from identity to 90° about X must equal a 45° turn, whose x is sin 22.5°.
		assertEquals(axis(r / 2, 1, 0, 0).x, half.x, 1e-6);
		assertEquals(1f, Quaternion.IDENTIFY.w, 0);
	}

	@Test
	public void anglesRoundTrip() {
		// one axis keeps the sign of fromAngleAxis
		assertEquals(-0.5f, axis(-0.5f, 1, 0, 0).toAngles()[0], 1e-6);
		Quaternion q = axis(0.7f, 1, 0, 0);
		q.multiplyLocal(axis(-0.4f, 0, 1, 0));
		q.multiplyLocal(axis(1.2f, 0, 0, 1));
		Quaternion back = new Quaternion();
		// Turns on all three axes give nonzero angles on every axis, so the round trip exercises
		// each term of both conversions.
		back.fromAngles(q.toAngles());
		assertEquals(q.x, back.x, 1e-5);
		assertEquals(q.y, back.y, 1e-5);
		assertEquals(q.z, back.z, 1e-5);
		assertEquals(q.w, back.w, 1e-5);
	}
}
