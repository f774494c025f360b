/*
 * Draws a lit red teapot each frame, panned and rotated by the mouse state kept in TestBaseWindow.
 */
package mmd.test;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

public class TestDrawTeapot extends TestBaseWindow {
	
	@Override
	public void display(GLAutoDrawable drawable) {
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		// Push and pop keep the view translation from doReshape unchanged between frames.
		gl.glPushMatrix();
		
		// Translating before rotating turns the teapot about its own center instead of the view
		// origin.
		gl.glTranslatef(distanceX, distanceY, 0);
		gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
		
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, new float[] {0.8f, 0.2f, 0.2f, 1.0f}, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, new float[] {0.2f, 0.1f, 0.1f, 1.0f}, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, new float[] {0.5f, 0.5f, 0.5f, 1.0f}, 0);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100f);
		
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
		
		glut.glutSolidTeapot(2);

		gl.glPopMatrix();
	}
	
	public static void main(String[] args) {
		new TestDrawTeapot();
	}
}
