/*
 * Draws a cube from eight shared corners stored in GPU buffer objects. doInit generates four
 * buffers and uploads positions, normals, colors and quad indices once. display binds each array
 * buffer just before setting its fixed-function pointer, so each pointer refers to that buffer at
 * offset 0, then draws by index and unbinds.
 */
package mmd.test;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2GL3;
import javax.media.opengl.GLAutoDrawable;

public class TestVBO extends TestBaseWindow {
	/**
	 * Eight corners of three floats each; the first four have z = 1 and the last four z = -1.
	 */
	private float[] vertices = { -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f,
			1.0f, -1.0f, 1.0f, -1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, -1.0f, -1.0f };
	/**
	 * Eight RGBA colors, every one (1, 0, 0, 1).
	 */
	private float[] colors = { 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f,
			0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f,
			1.0f };
	/**
	 * Each corner's normal points along its diagonal; 0.577 is about 1/sqrt(3), so each normal has
	 * length near 1.
	 */
	private float[] normals = { -0.577f, 0.577f, 0.577f, -0.577f, -0.577f, 0.577f, 0.577f, 0.577f, 0.577f, 0.577f,
			-0.577f, 0.577f, 0.577f, 0.577f, -0.577f, 0.577f, -0.577f, -0.577f, -0.577f, 0.577f, -0.577f, -0.577f,
			-0.577f, -0.577f };
	/**
	 * Six faces of four corner indices each, 24 in all.
	 */
	private int[] indices = { 0, 2, 3, 1, 2, 4, 5, 3, 4, 6, 7, 5, 6, 0, 1, 7, 6, 4, 2, 0, 1, 3, 5, 7 };

	private int vertexBufferId;
	private int normalBufferId;
	private int colorBufferId;
	private int indexBufferId;

	private FloatBuffer vertexBuffer;
	private FloatBuffer normalBuffer;
	private FloatBuffer colorBuffer;
	private IntBuffer indexBuffer;

	@Override
	protected void doInit() {
		IntBuffer buffers = IntBuffer.allocate(4);
		gl.glGenBuffers(4, buffers);
		vertexBufferId = buffers.get(0);
		normalBufferId = buffers.get(1);
		colorBufferId = buffers.get(2);
		indexBufferId = buffers.get(3);

		vertexBuffer = FloatBuffer.wrap(vertices);
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferId);
		// The size is in bytes, four per float: 24 floats give 96 bytes.
		gl.glBufferData(GL.GL_ARRAY_BUFFER, vertices.length * 4, vertexBuffer, GL.GL_STATIC_DRAW);

		normalBuffer = FloatBuffer.wrap(normals);
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, normalBufferId);
		gl.glBufferData(GL.GL_ARRAY_BUFFER, normals.length * 4, normalBuffer, GL.GL_STATIC_DRAW);

		colorBuffer = FloatBuffer.wrap(colors);
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, colorBufferId);
		gl.glBufferData(GL.GL_ARRAY_BUFFER, colors.length * 4, colorBuffer, GL.GL_STATIC_DRAW);

		indexBuffer = IntBuffer.wrap(indices);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Indices are 4-byte ints here too, so 24 indices give 96 bytes.
		gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, indices.length * 4, indexBuffer, GL.GL_STATIC_DRAW);

		// Unbinding keeps later array calls that pass client memory from being read as offsets
		// into these buffers.
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

		gl.glPushMatrix();
		gl.glTranslatef(distanceX, distanceY, 0.0f);
		gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);

		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, new float[] { 0.8f, 0.2f, 0.2f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, new float[] { 0.2f, 0.1f, 0.1f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, new float[] { 0.5f, 0.5f, 0.5f, 1.0f }, 0);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100.0f);
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2GL3.GL_FILL);

		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferId);
		// The pointer captures the buffer bound at this moment, so the bind must come first;
		// offset 0 and stride 0 mean tightly packed data.
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, normalBufferId);
		gl.glNormalPointer(GL.GL_FLOAT, 0, 0);

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, colorBufferId);
		gl.glColorPointer(4, GL.GL_FLOAT, 0, 0);

		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

		// indexBuffer wraps the 24-element array, so capacity gives 24 indices, drawn as six quads
		// from the bound element buffer.
		gl.glDrawElements(GL2.GL_QUADS, indexBuffer.capacity(), GL.GL_UNSIGNED_INT, 0);

		// Buffers and client arrays are released, so later drawing does not read from these
		// arrays.
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);

		gl.glPopMatrix();
	}

	public static void main(String[] args) {
		new TestVBO();
	}

}
