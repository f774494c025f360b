/*
 * Renders a torus, a cube and a checkered floor with shadow mapping, in two passes per frame.
 * pass0 draws depth only, from the light, into the depth texture held by frameBufferManager, and
 * stores the light's combined projection and view matrix in modelview. pass1 draws the same
 * objects from the orbiting camera with the shadow program, which samples that texture. Before
 * each object, setTextureMatrix loads the stored matrix into the texture matrix, and each draw
 * method then applies its model transform to both the texture matrix and the modelview, keeping
 * the two in step. pass0 must run before pass1, since pass1 reads both the texture and modelview.
 */
package mmd.test;

import java.io.IOException;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

import mmd.framebuffer.AbstractFrameBufferManager;
import mmd.framebuffer.FrameBufferManager;
import mmd.framebuffer.injector.ShadowMapFrameBufferTexParameterInjector;
import mmd.renderer.RenderSetting;
import mmd.shader.ShaderManager;

public class TestShadowMap extends TestBaseWindow {

	private FrameBufferManager frameBufferManager;
	private ShaderManager shaderManager;
	/**
	 * Holds the light's projection times view, captured in pass0 and read by setTextureMatrix in
	 * both passes.
	 */
	private float[] modelview = new float[16];

	@Override
	protected void doInit() {
		gl.glClearColor(0.2f, 0.2f, 0.3f, 1.0f);
		// setCamera fills view.pos before the first frame and sets the projection through
		// doReshape.
		setCamera();
		gl.glEnable(GL.GL_CULL_FACE);

		shaderManager = new ShaderManager(gl);
		try {
			shaderManager.loadProgram("shadow", "shader/shadowMap.vs", "shader/shadowMap.fs");
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		RenderSetting setting = new RenderSetting();
		setting.width = getWidth();
		setting.height = getHeight();

		// One framebuffer with a depth texture attachment at window size; the injector supplies
		// that texture's parameters.
		frameBufferManager = new FrameBufferManager(gl, new ShadowMapFrameBufferTexParameterInjector(gl),
				AbstractFrameBufferManager.Attachment.DEPTH_TEXTURE);
		frameBufferManager.initialize(1, setting.width, setting.height);
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		try {
			// A failed shader reload is printed, and the frame still draws.
			shaderManager.reloadNecessary();
		} catch (IOException e) {
			e.printStackTrace();
		}

		pass0();
		pass1();

		gl.glFlush();
	}

	@Override
	protected void doReshape(int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// The aspect ratio is computed in double; view.fovY is in degrees.
		glu.gluPerspective(view.fovY, (double) width / height, view.nearZ, view.farZ);
	}

	private void pass0() {

		frameBufferManager.bind();

		// Only depth is cleared, since color writes are masked off below.
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
		gl.glViewport(0, 0, getWidth(), getHeight());
		// Projection is left as identity, and both the light's perspective and its look-at go onto
		// the modelview stack, so the matrix read back holds projection times view.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		glu.gluPerspective(80.0f, (float) getWidth() / getHeight(), 5.0f, 40.0f);
		// The light looks at the origin with +z as its up direction.
		glu.gluLookAt(lightPosition[0], lightPosition[1], lightPosition[2], 0, 0, 0, 0, 0, 1);
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelview, 0);

		gl.glColorMask(false, false, false, false);
		// Culling front faces means the depth texture records the surfaces that face away from the
		// light.
		gl.glCullFace(GL.GL_FRONT);

		drawTorus();
		drawCube();
		drawFloor(10, 10, 10, 10);

		frameBufferManager.unbind();
		frameBufferManager.unbindTexture();
		frameBufferManager.resetDrawBuffers();

	}

	private void pass1() {
		// Restores the camera's viewport and projection, which pass0 replaced.
		doReshape(getWidth(), getHeight());

		gl.glColorMask(true, true, true, true);
		gl.glCullFace(GL.GL_BACK);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Once the elevation passes 90 degrees its cosine turns negative and the up vector flips;
		// theta 120 gives cos -0.5 and up (0, -1, 0).
		if (Math.cos(view.theta * Math.PI / 180.0) >= 0) {
			glu.gluLookAt(view.pos[0], view.pos[1], view.pos[2], view.center[0], view.center[1], view.center[2], 0, 1, 0);
		} else {
			glu.gluLookAt(view.pos[0], view.pos[1], view.pos[2], view.center[0], view.center[1], view.center[2], 0, -1, 0);
		}

		// Set after gluLookAt, so GL transforms the light position by the camera's view matrix.
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, lightPosition, 0);

		frameBufferManager.bindDepthTexture();
		int program = shaderManager.getProgram("shadow");
		gl.glUseProgram(program);
		// The shadowMap sampler reads texture unit 0.
		gl.glUniform1i(gl.glGetUniformLocation(program, "shadowMap"), 0);

		drawTorus();
		drawCube();
		drawFloor(10, 10, 10, 10);

		// Program 0 returns to fixed-function drawing for whatever is drawn next.
		gl.glUseProgram(0);
	}

	private void drawTorus() {
		// The translation and rotations below go into the texture matrix left current by
		// setTextureMatrix. They must match the modelview transform repeated after glMatrixMode,
		// or the shadow lookup uses a different position than the drawn torus.
		setTextureMatrix();
		gl.glTranslatef(pos[0][0] + distanceX, pos[0][1] + distanceY, pos[0][2]);
		gl.glRotatef(angleY, 0, 1, 0);
		gl.glRotatef(angleX, 1, 0, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT, new float[] { 0.0f, 0.3f, 0.3f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_DIFFUSE, new float[] { 0.0f, 0.7f, 0.7f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, new float[] { 0.5f, 0.5f, 0.5f, 1.0f }, 0);
		gl.glMaterialf(GL.GL_FRONT, GL2.GL_SHININESS, 100.0f);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslatef(pos[0][0] + distanceX, pos[0][1] + distanceY, pos[0][2]);
		gl.glRotatef(angleY, 0, 1, 0);
		gl.glRotatef(angleX, 1, 0, 0);
		glut.glutSolidTorus(0.2, 0.5, 20, 20);
		gl.glPopMatrix();
	}

	private void drawCube() {
		// Same scheme as drawTorus, except that the cube's position ignores distanceX and
		// distanceY in both transforms.
		setTextureMatrix();
		gl.glTranslatef(pos[1][0], pos[1][1], pos[1][2]);
		gl.glRotatef(angleY, 0, 1, 0);
		gl.glRotatef(angleX, 1, 0, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT, new float[] { 0.3f, 0.3f, 0.0f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_DIFFUSE, new float[] { 0.7f, 0.7f, 0.0f, 1.0f }, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, new float[] { 0.5f, 0.5f, 0.5f, 1.0f }, 0);
		gl.glMaterialf(GL.GL_FRONT, GL2.GL_SHININESS, 100.0f);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslatef(pos[1][0], pos[1][1], pos[1][2]);
		gl.glRotatef(angleY, 0, 1, 0);
		gl.glRotatef(angleX, 1, 0, 0);
		glut.glutSolidCube(1.0f);
		gl.glPopMatrix();
	}

	void drawFloor(float widthX, float widthZ, int nx, int nz) {
		// The floor has no model transform, so its texture matrix is just the biased light matrix.
		setTextureMatrix();
		// Tile size: with widthX 10 and nx 10, each tile is 1 unit wide and the tiles span x from
		// -5 to 5.
		float wX = widthX / nx;
		float wZ = widthZ / nz;
		float[][] diffuse = { { 0.7f, 0.7f, 0.6f, 1.0f }, { 0.3f, 0.4f, 0.4f, 1.0f } };
		float[] ambient = { 0.2f, 0.2f, 0.2f, 1.0f };
		float[] specular = { 0.5f, 0.5f, 0.5f, 1.0f };
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT, ambient, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, specular, 0);
		gl.glMaterialf(GL.GL_FRONT, GL2.GL_SHININESS, 100.0f);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// A single upward normal serves every tile vertex.
		gl.glNormal3f(0, 1, 0);
		gl.glPushMatrix();
		for (int j = 0; j < nz; j++) {
			float z1 = -widthZ / 2 + j * wZ;
			float z2 = z1 + wZ;
			for (int i = 0; i < nx; i++) {
				float x1 = -widthX / 2 + i * wX;
				float x2 = x1 + wX;
				// (i + j) & 1 alternates the two diffuse colors in a checkerboard; tile (0, 0)
				// takes the first.
				gl.glMaterialfv(GL.GL_FRONT, GL2.GL_DIFFUSE, diffuse[(i + j) & 1], 0);
				gl.glBegin(GL2.GL_QUADS);
				gl.glVertex3f(x1, 0, z1);
				gl.glVertex3f(x1, 0, z2);
				gl.glVertex3f(x2, 0, z2);
				gl.glVertex3f(x2, 0, z1);
				gl.glEnd();
			}
		}
		gl.glPopMatrix();
	}

	/**
	 * Builds 0.5 times the light matrix times p, plus 0.5, mapping light clip space from [-1, 1]
	 * into the [0, 1] range of the depth texture after the divide; clip x = -1 gives s = 0. The
	 * matrix mode is left as GL_TEXTURE.
	 */
	void setTextureMatrix() {
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(.5f, .5f, .5f);
		gl.glScalef(.5f, .5f, .5f);
		gl.glMultMatrixf(modelview, 0);
	}

	/**
	 * Positions of the torus (index 0) and the cube (index 1).
	 */
	float[][] pos = { { 0.7f, 2.5f, 0.0f }, { -0.7f, 1.0f, 0.0f } };

	public static void main(String[] args) {
		new TestShadowMap();
	}

	/**
	 * Camera orbit parameters; theta, phi and fovY are in degrees, and setCamera derives pos from
	 * the others.
	 */
	class View {
		float pos[] = { 0.0f, 0.0f, 0.0f };
		float center[] = { 0.0f, 1.0f, 0.0f };
		float dist = 15.0f;
		float theta = 30.0f;
		float phi = 0.0f;
		float fovY = 40.0f;
		float nearZ = 1.0f;
		float farZ = 100.0f;
	}

	private View view = new View();

	/**
	 * Puts the camera on a sphere of radius dist around center, with theta as elevation and phi as
	 * azimuth. The defaults 15, 30 and 0 give pos = (0, 8.5, 12.99).
	 */
	void setCamera() {
		double degToRad = Math.PI / 180.0;
		view.pos[2] = (float) (view.center[2] + view.dist * Math.cos(view.theta * degToRad) * Math.cos(view.phi * degToRad));
		view.pos[0] = (float) (view.center[0] + view.dist * Math.cos(view.theta * degToRad) * Math.sin(view.phi * degToRad));
		view.pos[1] = (float) (view.center[1] + view.dist * Math.sin(view.theta * degToRad));
		doReshape(getWidth(), getHeight());
	}
}
