/*
 * Swing frame holding a GLJPanel that an Animator redraws continuously; subclasses provide
 * display() and may override doInit and doReshape. init stores the GL context, runs doInit, then
 * sets up light 0. Mouse presses and drags update rotation angles and pan offsets in protected
 * fields, which a subclass's display reads each frame.
 */
package mmd.test;

import com.jogamp.opengl.util.Animator;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLJPanel;
import javax.media.opengl.glu.GLU;
import javax.swing.JFrame;

public abstract class TestBaseWindow extends JFrame
		implements GLEventListener, MouseListener, MouseMotionListener {
	/**
	 * Set in init, so it is null until the GL context is first initialized.
	 */
	protected GL2     gl;
	protected GLU     glu;
	protected GLUT    glut;
	/**
	 * Seeded on press and updated after each drag, so every drag delta is measured from the
	 * previous event.
	 */
	protected int prevMouseX, prevMouseY;

	protected float   angleX = 0f;
	protected float   angleY = 0f;
	protected float   distanceX = 0f;
	protected float   distanceY = 0f;
	
	/**
	 * The fourth component 1 makes light 0 positional rather than directional.
	 */
	protected float[] lightPosition = {10f, 15f, 10f, 1.0f};
	protected float[] lightDiffuses = {0.8f, 0.8f, 0.8f, 1f};
	protected float[] lightAmbient = {0.8f, 0.8f, 0.8f, 1f};
	protected float[] lightSpeculars = {0.9f, 0.9f, 0.9f, 1f};

	protected Animator animator;
	
	public TestBaseWindow(int width, int height) {
		GLJPanel canvas = new GLJPanel();
		canvas.addGLEventListener(this);
		this.add(canvas);
		this.setSize(width, height);
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		
		animator = new Animator(canvas);
		// Closing stops the animator before exiting the JVM.
		addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						animator.stop();
						System.exit(0);
					}
				}
			);
		
		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setVisible(true);
		
		animator.start();
	}
	
	public TestBaseWindow() {
		this(500, 500);
	}
	
	public void init(GLAutoDrawable drawable) {
		gl = (GL2) drawable.getGL();
		glut = new GLUT();
		glu = new GLU();
		System.out.println(gl.glGetString(GL2.GL_VERSION));
		System.out.println(gl.glGetString(GL2.GL_VENDOR));
		System.out.println(gl.glGetString(GL2.GL_RENDERER));
		gl.glClearColor(0.5f, 0.5f, 0.5f, 0.0f);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		
		// doInit runs before initLight, so a subclass's setup happens with depth testing on but
		// before lighting is configured.
		doInit();
		
		initLight();
	}
	
	protected void doInit() {
	}
	
	protected void initLight() {
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_LIGHT0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION,  lightPosition, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE,   lightDiffuses, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT,   lightAmbient, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR,  lightSpeculars, 0);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		doReshape(width, height);
	}
	
	protected void doReshape(int width, int height) {
		// Height over width keeps the aspect: 500x500 gives ratio 1, while 800x400 gives 0.5, so
		// the frustum spans x ±1 and y ±0.5 at the near plane 5.
		float ratio = (float) height / width;
		
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustum(-1.0, 1.0, -ratio, ratio, 5.0, 40.0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Moving the scene back 20 units puts the origin inside the frustum's 5 to 40 depth range.
		gl.glTranslatef(0, 0, -20f);
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		
		// Shift-drag pans at 20 pixels per unit; screen y grows downward, so y is subtracted the
		// other way to make an upward drag move up.
		if (e.isShiftDown()) {
			float diffX = (x - prevMouseX) / 20f;
			float diffY = (prevMouseY - y) / 20f;
			distanceX += diffX;
			distanceY += diffY;
		} else {
			Dimension size = e.getComponent().getSize();
			// A drag across the full component equals 360 degrees: 50 pixels right on a 500-wide
			// panel adds 36 to angleY.
			float thetaY = 360f * ((float)(x - prevMouseX) / size.width);
			float thetaX = 360f * ((float)(prevMouseY - y) / size.height);
			angleX -= thetaX;
			angleY += thetaY;
		}
		
		prevMouseX = x;
		prevMouseY = y;
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		prevMouseX = e.getX();
		prevMouseY = e.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
}
