/*
 * Renders a lit teapot and a flattened, alpha-blended copy of it into an offscreen framebuffer,
 * then copies the color to the window each frame. The offscreen framebuffer has a window-sized
 * texture as its color target and a renderbuffer as its depth target. doInit must create the
 * texture before the framebuffer that attaches it, and must load the shader programs before the
 * first display, because drawShadow looks one up by name. display applies the inherited
 * translation and rotation fields, draws the teapot with fixed-function lighting, then calls
 * drawShadow, which multiplies in the matrix from calcPlanarProjectedShadowMatrix before drawing
 * the copy.
 */
package mmd.test;

import java.io.IOException;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2GL3;
import javax.media.opengl.GLAutoDrawable;

import mmd.shader.ShaderManager;

/**
 * Draws a teapot and then a flattened copy of it as its shadow into the framebuffer created here,
 * and copies that image to the window.
 */
public class TestProjectionMap extends TestBaseWindow {
	/**
	 * Names of the offscreen framebuffer and of its depth renderbuffer and color texture, all
	 * sized to the window once at init and not resized anywhere in this class.
	 */
	private int frameBufferId;
	private int renderBufferId;
	private int windowTextureId;

	private ShaderManager shaderManager;

	@Override
	protected void doInit() {
		// The texture has to exist first, since initFramebuffer attaches windowTextureId as the
		// color target.
		initFramebufferTexture();
		initFramebuffer();

		shaderManager = new ShaderManager(gl);
		// initShader calls into shaderManager, so the manager is built on the line before.
		initShader();
	}

	private void initFramebufferTexture() {
		IntBuffer textureId = IntBuffer.allocate(1);
		gl.glGenTextures(1, textureId);
		windowTextureId = textureId.get(0);

		gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
		gl.glBindTexture(GL.GL_TEXTURE_2D, windowTextureId);
		// Passing null allocates window-sized RGBA storage without uploading pixels; rendering
		// into the framebuffer fills it.
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, getWidth(), getHeight(), 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, null);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		// Unbinding keeps this texture from staying bound for later fixed-function drawing.
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
	}

	private void initFramebuffer() {
		IntBuffer renderBufferID = IntBuffer.allocate(1);
		gl.glGenRenderbuffers(1, renderBufferID);
		renderBufferId = renderBufferID.get(0);
		gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, renderBufferId);
		// Depth storage matches the color texture's width and height, so the teapot drawn
		// offscreen is depth tested.
		gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, GL2.GL_DEPTH_COMPONENT, getWidth(), getHeight());

		IntBuffer id = IntBuffer.allocate(1);
		gl.glGenFramebuffers(1, id);
		frameBufferId = id.get(0);
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, frameBufferId);

		// Mip level 0 of the texture receives color and the renderbuffer receives depth.
		gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, windowTextureId, 0);
		gl.glFramebufferRenderbuffer(GL.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT, GL.GL_RENDERBUFFER, renderBufferId);

		// Binding 0 leaves the window's framebuffer current until display binds this one.
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
	}

	private void initShader() {
		try {
			// Both programs are stored under the names getProgram is later called with; an
			// unreadable file ends the process with exit code 1.
			shaderManager.loadProgram("PlanarProjectedShadow", "shader/planarProjectedShadow.vs",
					"shader/planarProjectedShadow.fs");
			shaderManager.loadProgram("SoftShadow", "shader/softShadow.vs", "shader/softShadow.fs");
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		// The clear color is GL state, so setting it before the bind still applies to the
		// offscreen clear below.
		gl.glClearColor(0.5f, 0.5f, 0.5f, 0.0f);

		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, frameBufferId);

		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

		// The push and the matching pop keep each frame's translation and rotations from piling up
		// on the modelview stack.
		gl.glPushMatrix();

		gl.glTranslatef(distanceX, distanceY, 0.0f);
		gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);

		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, new float[] { 0.8f, 0.2f, 0.2f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, new float[] { 0.2f, 0.1f, 0.1f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, new float[] { 0.5f, 0.5f, 0.5f, 1.0f }, 0);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100.0f);
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2GL3.GL_FILL);
		glut.glutSolidTeapot(2.0);

		// Called inside the pushed matrix, so the shadow matrix is multiplied after the teapot's
		// transform: each vertex is flattened in object space first, then translated and rotated
		// with the teapot.
		drawShadow();

		gl.glPopMatrix();

		// The framebuffer stays the read source; its image is copied to the window's framebuffer.
		gl.glBindFramebuffer(GL2.GL_DRAW_FRAMEBUFFER, 0);
		// The source and destination rectangles are the same, so nothing is scaled; only color is
		// copied, and GL_NEAREST copies pixels unfiltered.
		gl.glBlitFramebuffer(0, 0, getWidth(), getHeight(), 0, 0, getWidth(), getHeight(), GL.GL_COLOR_BUFFER_BIT, GL.GL_NEAREST);
		// Binding GL_FRAMEBUFFER to 0 resets the read target as well, so the default framebuffer
		// serves both reading and drawing.
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
	}

	/**
	 * Draws a cube of edge size, centered at (-1, -0.4, 10), after three 25-degree rotations.
	 * Texture coordinates on each face run from 0 to nRepeatS and nRepeatT, so a GL_REPEAT texture
	 * tiles that many times. It sets front-face materials only and leaves GL_TEXTURE_2D disabled
	 * on return.
	 */
	void drawTexCube(float size, int nRepeatS, int nRepeatT) {
		float[] ambient = { 0.3f, 0.3f, 0.3f, 1.0f };
		float[] diffuse = { 0.7f, 0.7f, 0.7f, 1.0f };
		float[] specular = { 0.5f, 0.5f, 0.5f, 1.0f };

		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT, ambient, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_DIFFUSE, diffuse, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, specular, 0);
		gl.glMaterialf(GL.GL_FRONT, GL2.GL_SHININESS, 100.0f);

		gl.glPushMatrix();
		gl.glTranslatef(-1.0f, -0.4f, 10.0f);

		gl.glRotatef(25.0f, 0.0f, 0.0f, 1.0f);
		gl.glRotatef(25.0f, 0.0f, 1.0f, 0.0f);
		gl.glRotatef(25.0f, 1.0f, 0.0f, 0.0f);

		float sz = 0.5f * size;
		// Corners 0 to 3 form the +z face and corners 4 to 7 the -z face; with size 2, sz is 1 and
		// every coordinate is plus or minus 1.
		float[][] p = { { sz, sz, sz }, { -sz, sz, sz }, { -sz, -sz, sz }, { sz, -sz, sz }, { sz, sz, -sz },
				{ -sz, sz, -sz }, { -sz, -sz, -sz }, { sz, -sz, -sz } };
		float s = nRepeatS;
		float t = nRepeatT;
		// Each face sets its normal once, and that normal stays current for the face's four
		// vertices.
		gl.glBegin(GL2.GL_QUADS);
		gl.glNormal3f(0, 0, 1);
		gl.glTexCoord2f(s, 0);
		gl.glVertex3fv(p[0], 0);
		gl.glTexCoord2f(s, t);
		gl.glVertex3fv(p[1], 0);
		gl.glTexCoord2f(0, t);
		gl.glVertex3fv(p[2], 0);
		gl.glTexCoord2f(0, 0);
		gl.glVertex3fv(p[3], 0);

		gl.glNormal3f(1, 0, 0);
		gl.glTexCoord2f(s, t);
		gl.glVertex3fv(p[0], 0);
		gl.glTexCoord2f(0, t);
		gl.glVertex3fv(p[3], 0);
		gl.glTexCoord2f(0, 0);
		gl.glVertex3fv(p[7], 0);
		gl.glTexCoord2f(s, 0);
		gl.glVertex3fv(p[4], 0);

		gl.glNormal3f(0, 1, 0);
		gl.glTexCoord2f(0, t);
		gl.glVertex3fv(p[0], 0);
		gl.glTexCoord2f(0, 0);
		gl.glVertex3fv(p[4], 0);
		gl.glTexCoord2f(s, 0);
		gl.glVertex3fv(p[5], 0);
		gl.glTexCoord2f(s, t);
		gl.glVertex3fv(p[1], 0);

		gl.glNormal3f(-1, 0, 0);
		gl.glTexCoord2f(0, t);
		gl.glVertex3fv(p[6], 0);
		gl.glTexCoord2f(0, 0);
		gl.glVertex3fv(p[2], 0);
		gl.glTexCoord2f(s, 0);
		gl.glVertex3fv(p[1], 0);
		gl.glTexCoord2f(s, t);
		gl.glVertex3fv(p[5], 0);

		gl.glNormal3f(0, -1, 0);
		gl.glTexCoord2f(0, t);
		gl.glVertex3fv(p[2], 0);
		gl.glTexCoord2f(0, 0);
		gl.glVertex3fv(p[6], 0);
		gl.glTexCoord2f(s, 0);
		gl.glVertex3fv(p[7], 0);
		gl.glTexCoord2f(s, t);
		gl.glVertex3fv(p[3], 0);

		gl.glNormal3f(0, 0, -1);
		gl.glTexCoord2f(0, 0);
		gl.glVertex3fv(p[6], 0);
		gl.glTexCoord2f(s, 0);
		gl.glVertex3fv(p[5], 0);
		gl.glTexCoord2f(s, t);
		gl.glVertex3fv(p[4], 0);
		gl.glTexCoord2f(0, t);
		gl.glVertex3fv(p[7], 0);
		gl.glEnd();
		gl.glPopMatrix();

		gl.glDisable(GL.GL_TEXTURE_2D);
	}

	public void drawShadow() {
		gl.glPushMatrix();

		int program = shaderManager.getProgram("PlanarProjectedShadow");
		gl.glUseProgram(program);
		// The uniform location is looked up every frame, and shadowColor is set to opaque cyan for
		// the flattened copy.
		gl.glUniform4f(gl.glGetUniformLocation(program, "shadowColor"), 0.0f, 1.0f, 1.0f, 1.0f);

		// Alpha test is off and alpha blending on while the copy is drawn; afterwards alpha test
		// is left enabled and blending disabled, whatever they were before.
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		// The flattened copy writes no depth; glDepthMask(true) below turns depth writes back on.
		gl.glDepthMask(false);

		// Because this multiplies after the teapot's transform, each object-space vertex lands on
		// the plane before the rotations move it.
		gl.glMultMatrixf(calcPlanarProjectedShadowMatrix(), 0);
		glut.glutSolidTeapot(2.0);

		// Back to the fixed pipeline, so the next frame's teapot is lit again.
		gl.glUseProgram(0);
		gl.glDepthMask(true);
		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL2.GL_ALPHA_TEST);

		gl.glPopMatrix();
	}

	/**
	 * Column-major matrix that casts each point along the unit direction between (0, 10, 30) and the
	 * light onto the plane y = 0.001. The output w equals ey, which GL's clipping needs positive, so
	 * e points toward the light. Example: a light at (0, 20, 30) gives e = (0, 1, 0), and (x, y, z,
	 * 1) maps to (x, 0.001, z, 1).
	 */
	private float[] calcPlanarProjectedShadowMatrix() {
		float[] mat = new float[16];

		// This is the vector from (0, 10, 30) to the light; s must be nonzero, so the light cannot
		// sit exactly at that point.
		float x = lightPosition[0] - 0.0f;
		float y = lightPosition[1] - 10.0f;
		float z = lightPosition[2] - 30.0f;
		float s = (float) Math.sqrt(x * x + y * y + z * z);
		float ex, ey, ez;
		ex = x / s;
		ey = y / s;
		ez = z / s;

		float a, b, c, d;
		// These are the coefficients of the plane a x + b y + c z + d = 0, and they give y =
		// 0.001.
		a = 0;
		b = 1;
		c = 0;
		d = -0.001f;

		// With a = c = 0, the matrix sends (x, y, z, 1) to (ey x - ex y + 0.001 ex, 0.001 ey, ey z
		// - ez y + 0.001 ez, ey). Example: e = (0.6, 0.8, 0) and the point (0, 1, 0) give
		// (-0.5994, 0.0008, 0, 0.8), which divides to (-0.74925, 0.001, 0).
		mat[0] = b * ey + c * ez;
		mat[1] = -a * ey;
		mat[2] = -a * ez;
		mat[3] = 0;

		mat[4] = -b * ex;
		mat[5] = a * ex + c * ez;
		mat[6] = -b * ez;
		mat[7] = 0;

		mat[8] = -c * ex;
		mat[9] = -c * ey;
		mat[10] = a * ex + b * ey;
		mat[11] = 0;

		mat[12] = -d * ex;
		mat[13] = -d * ey;
		mat[14] = -d * ez;
		mat[15] = a * ex + b * ey + c * ez;

		return mat;
	}

	public static void main(String[] args) {
		new TestProjectionMap();
	}

}
