/*
 * Renders the mouse-driven teapot into an offscreen framebuffer whose colour attachment is a
 * texture, then draws a cube textured with that image to the window. doInit creates the texture
 * with setTexture before initFramebuffer, because the framebuffer attaches windowTextureId and
 * would otherwise attach texture 0. The texture and the depth renderbuffer are sized from the
 * frame's size when doInit runs; nothing here resizes them on reshape. display binds the
 * framebuffer, draws, unbinds, then samples the texture on the cube.
 */
package mmd.test;

import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

public class TestFBO extends TestBaseWindow {
	/**
	 * GL names created in doInit and used by display on every frame.
	 */
	private int       frameBufferId;
	private int       renderBufferId;
	private int       windowTextureId;
	
	@Override
	protected void doInit() {
		this.setTexture();
		this.initFramebuffer();
	}
	
	private void initDisplayTexture() {
		IntBuffer textureId = IntBuffer.allocate(1);
		gl.glGenTextures(1, textureId);
		windowTextureId = textureId.get(0);
		// Bind texture 
		gl.glBindTexture(GL.GL_TEXTURE_2D, windowTextureId);
		gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 4);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glTexImage2D(
				GL.GL_TEXTURE_2D,
				0,
				GL.GL_RGB,
				this.getWidth(),
				this.getHeight(),
				0,
				GL.GL_RGB,
				GL.GL_UNSIGNED_BYTE,
				null);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
	}
	
	private void initRenderBuffer() {
		IntBuffer id = IntBuffer.allocate(1);
		gl.glGenRenderbuffers(1, id);
		renderBufferId = id.get(0);
		gl.glBindRenderbuffer(33315, renderBufferId);
		gl.glRenderbufferStorage(33315, GL.GL_DEPTH_COMPONENT24, this.getWidth(), this.getHeight());
	}
	
	private void initFrameBufferObject() {
		IntBuffer id = IntBuffer.allocate(1);
		gl.glGenFramebuffers(1, id);
		frameBufferId = id.get(0);
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, frameBufferId);
		gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, windowTextureId, 0);
		gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT, GL.GL_RENDERBUFFER, renderBufferId);
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
	}
	
	private void setTexture() {
		IntBuffer textureId = IntBuffer.allocate(1);
		//------------- Set color buffer --------------------
		gl.glGenTextures(1, textureId);
		windowTextureId = textureId.get(0);
		gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1); // Set unpack alignment to one byte
		gl.glBindTexture(GL.GL_TEXTURE_2D, windowTextureId);
		// Passing null allocates RGBA storage without uploading pixels; the framebuffer renders
		// into it later.
		gl.glTexImage2D(
				GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, this.getWidth(), this.getHeight(),
				0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, null);
		// REPEAT wrapping lets drawTexCube tile the image when its repeat counts exceed 1.
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		// A LINEAR min filter needs no mipmaps; with the default mipmap filter this single-level
		// texture would be incomplete for sampling.
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		// Unbinding keeps later texture calls from changing this texture.
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
	}
	
	private void initFramebuffer() {
		IntBuffer renderBufferID = IntBuffer.allocate(1);
		
		gl.glGenRenderbuffers(1, renderBufferID);
		renderBufferId = renderBufferID.get(0);
		gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, renderBufferId);
		// Depth storage uses the same width and height as the colour texture so that the two
		// attachments agree in size.
		gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, GL2.GL_DEPTH_COMPONENT, this.getWidth(), this.getHeight());
		
		IntBuffer id = IntBuffer.allocate(1);
		gl.glGenFramebuffers(1, id);
		frameBufferId = id.get(0);
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, frameBufferId);
		gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, windowTextureId, 0);
		gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT, GL.GL_RENDERBUFFER, renderBufferId);
		// The status query reads the currently bound framebuffer, so it has to run before the
		// unbind below; its result is only printed.
		this.checkFramebufferStatus();
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
	}
	
	@Override
	public void display(GLAutoDrawable drawable) {
		gl.glClearColor(0.5f, 0.5f, 0.5f, 0.0f);
		
		// Clearing and drawing from here until the next framebuffer bind go into the texture and
		// depth renderbuffer instead of the window.
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, frameBufferId);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		
		// This push is matched by the pop at the end of display, so the cube drawn afterwards also
		// gets the pan and rotation.
		gl.glPushMatrix();
		
		gl.glTranslatef(distanceX, distanceY, 0);
		gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
		
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, new float[] {0.8f, 0.2f, 0.2f, 1.0f}, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, new float[] {0.2f, 0.1f, 0.1f, 1.0f}, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, new float[] {0.5f, 0.5f, 0.5f, 1.0f}, 0);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100f);
		
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
		
		glut.glutSolidTeapot(2);
		
		// Binding 0 returns drawing to the window before the texture just rendered into is
		// sampled.
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
		gl.glBindTexture (GL.GL_TEXTURE_2D, 0);
		
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		gl.glClearColor(0.2f, 0.2f, 0.3f, 1.0f);
		
		// Texturing is enabled here and disabled again at the end of drawTexCube, so the next
		// frame's teapot is drawn untextured.
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, windowTextureId);
		this.drawTexCube(1.5f, 1, 1);
		
		gl.glPopMatrix();
	}
	
	/**
	 * Draws a textured cube of edge size inside its own push and pop; texture coordinates run from
	 * 0 to nRepeatS across and 0 to nRepeatT up each face, so 1,1 shows the image once.
	 */
	void drawTexCube(float size, int nRepeatS, int nRepeatT)
	{
		float ambient[]  = {0.3f, 0.3f, 0.3f, 1};
		float diffuse[]  = {0.7f, 0.7f, 0.7f, 1};
		float specular[] = {0.5f, 0.5f, 0.5f, 1};
		
		// Only front faces get this material; back-face material keeps what the teapot set earlier
		// in the frame.
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT,   ambient, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_DIFFUSE,   diffuse, 0);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR,  specular, 0);
		gl.glMaterialf(GL.GL_FRONT,  GL2.GL_SHININESS, 100);
		
		gl.glPushMatrix();
		// The offset applies in the already panned and rotated frame, placing the cube 10 units
		// nearer the viewer than the teapot before any rotation.
		gl.glTranslatef(-1.0f, -0.4f, 10.0f);
		gl.glRotatef(25, 0, 0, 1);
		gl.glRotatef(25, 0, 1, 0);
		gl.glRotatef(25, 1, 0, 0);
			
		// With size 1.5 the corners lie at ±0.75; p[0..3] is the z=+sz face counter-clockwise from
		// (+,+), and p[4..7] are the same corners at z=-sz.
		float sz = 0.5f*size;	// half edge size
		float[][] p = {
			{sz, sz, sz}, {-sz, sz, sz}, {-sz, -sz, sz}, {sz, -sz, sz}, // z=sz
			{sz, sz, -sz}, {-sz, sz, -sz}, {-sz, -sz, -sz}, {sz, -sz, -sz}	// z=-sz
		};
		float s, t;
			
		s = nRepeatS;
		t = nRepeatT;
		gl.glBegin(GL2.GL_QUADS);
		// FACE Z
		gl.glNormal3f(0, 0, 1);
		gl.glTexCoord2f(s, 0);
		gl.glVertex3fv(p[0], 0);
		gl.glTexCoord2f(s, t);
		gl.glVertex3fv(p[1], 0);
		gl.glTexCoord2f(0, t);
		gl.glVertex3fv(p[2], 0);
		gl.glTexCoord2f(0, 0);
		gl.glVertex3fv(p[3], 0);

		// Each face sets its normal before its four vertices, so lighting uses that face's outward
		// axis.
		gl.glNormal3f(1, 0, 0);
		gl.glTexCoord2f(s, t );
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

	public static void main(String[] args) {
		new TestFBO();
	}
	
	/**
	 * Prints a message for the status of the bound framebuffer and returns true only when it is
	 * complete; unlisted codes fall to the default message.
	 */
	private boolean checkFramebufferStatus()
	{
		// check FBO status
		boolean complete = false;
		int status = gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER);
		switch(status)
		{
		case GL2.GL_FRAMEBUFFER_COMPLETE:
			System.out.println("Framebuffer complete.");
			complete = true;
			break;

		case GL2.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
			System.out.println("[ERROR] Framebuffer incomplete: Attachment is NOT complete.");
			break;

		case GL2.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
			System.out.println("[ERROR] Framebuffer incomplete: No image is attached to FBO.");
			break;

		case GL2.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
			System.out.println("[ERROR] Framebuffer incomplete: Attached images have different dimensions.");
			break;

		case GL2.GL_FRAMEBUFFER_INCOMPLETE_FORMATS:
			System.out.println("[ERROR] Framebuffer incomplete: Color attached images have different internal formats.");
			break;

		case GL2.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER:
			System.out.println("[ERROR] Framebuffer incomplete: Draw buffer.");
			break;

		case GL2.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER:
			System.out.println("[ERROR] Framebuffer incomplete: Read buffer.");
			break;

		case GL2.GL_FRAMEBUFFER_UNSUPPORTED:
			System.out.println("[ERROR] Unsupported by FBO implementation.");
			break;

		default:
			System.out.println("[ERROR] Unknow error.");
			break;
		}
		
		return complete;
	}
}
