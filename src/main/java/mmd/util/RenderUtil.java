/*
 * Draws simple shapes in immediate-mode OpenGL: a textured square spanning -1 to 1, an untextured
 * w by h quad, and a lit checkerboard floor. Each method issues its own glBegin/glEnd pair, so it
 * must be called outside any other such pair.
 */
package mmd.util;

import javax.media.opengl.GL2;

public class RenderUtil {

	public static void drawSquare(final GL2 gl){

		gl.glColor3d(1.0, 1.0, 1.0);
		gl.glBegin(GL2.GL_TRIANGLE_FAN);
		// Texture corner (0,0) goes to vertex (-1,-1) and (1,1) to (1,1), so the texture covers
		// the square exactly once.
		gl.glTexCoord2d(0.0, 0.0);
		gl.glVertex2d(-1.0, -1.0);
		gl.glTexCoord2d(1.0, 0.0);
		gl.glVertex2d(1.0, -1.0);
		gl.glTexCoord2d(1.0, 1.0);
		gl.glVertex2d(1.0, 1.0);
		gl.glTexCoord2d(0.0, 1.0);
		gl.glVertex2d(-1.0, 1.0);

		gl.glEnd();
	}

	public static void drawPlate(final GL2 gl,int w,int h){
		gl.glBegin(GL2.GL_QUADS);
			gl.glVertex2i(0, 0);
			gl.glVertex2i(w, 0);
			gl.glVertex2i(w, h);
			gl.glVertex2i(0, h);
		gl.glEnd();
	}

	/**
	 * Splits width by depth into xi by zi tiles centred on the origin in the y=0 plane; with width
	 * 4 and xi 4, tiles run from x = -2 to 2 in steps of 1.
	 */
	public static void drawFloor(final GL2 gl, final float width, final float depth, final int xi, final int zi){
		final float blockWidth=width/xi;
		final float blockDepth=depth/zi;

		final float fParamColors[][] = {{0.7f, 0.7f, 0.6f, 1.0f},{0.3f, 0.4f, 0.4f, 1.0f}};
		final float fParamAmbient[]=new float[]{0.2f, 0.2f, 0.2f, 1.0f};
		final float fParamSpecular[]=new float[]{0.5f, 0.5f, 0.5f, 1.0f};

		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, fParamAmbient, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, fParamSpecular, 0);
		gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 10);

		gl.glNormal3d(0.0, 1.0, 0.0);
		gl.glPushMatrix();
		{
		    for (int j = 0; j < zi; j++){
		        float z0 = (float)(-depth / 2.0 + j * blockDepth);
		        float z1 = z0 + blockDepth;

		        for (int i = 0; i < xi; i++) {
		            float x0 = (float)(-width / 2.0 + i * blockWidth);
		            float x1 = x0 + blockWidth;

		            // checkerboard colouring
		            gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, fParamColors[i + j & 1],0);


		            gl.glBegin(GL2.GL_QUADS);
		            gl.glVertex3d(x0, 0.0, z0);
		            gl.glVertex3d(x0, 0.0, z1);
		            gl.glVertex3d(x1, 0.0, z1);
		            gl.glVertex3d(x1, 0.0, z0);
		            gl.glEnd();
		        }
		    }
		}
		gl.glPopMatrix();
	}

}
