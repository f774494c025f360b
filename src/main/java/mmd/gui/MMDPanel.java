/*
 * Hosts a GLJPanel whose GL callbacks drive a PMDRenderer, and turns mouse input on it into camera
 * changes in a shared AffineParameter. GL init builds the renderer, loads any pending model and
 * starts a 30 fps animator that repeatedly calls display, which draws with the current
 * AffineParameter. Mouse drags and the wheel pan, rotate and zoom by editing that parameter
 * between frames. setPMD swaps in a new GLJPanel so the whole GL setup runs again.
 */
package mmd.gui;

import com.jogamp.opengl.util.FPSAnimator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLJPanel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mmd.renderer.AffineParameter;
import mmd.renderer.PMDRenderer;
import mmd.renderer.RenderSetting;
import mmd.struct.pmd.PMD;
import mmd.struct.vmd.VMD;
import mmd.struct.vpd.VPD;

/**
 * The renderer is created only in init, once a GL context exists; delegating methods such as
 * getPMD and setVMD require that to have happened.
 */
public class MMDPanel extends JPanel implements GLEventListener {

	private FPSAnimator animator;
	private GL2 gl;
	private int prevMouseX;
	private int prevMouseY;
	private int prevMouseZ;
	private PMDRenderer renderer;
	private RenderSetting setting;
	private PMD pmd;
	/**
	 * Camera state written by the mouse handlers and read by display on every frame.
	 */
	private AffineParameter affineParameter;

	public MMDPanel(RenderSetting setting) {
		this(setting, null);
	}

	public MMDPanel(RenderSetting setting, PMD pmd) {
		this.setting = setting;
		this.pmd = pmd;
		affineParameter = new AffineParameter();

		this.setLayout(new BorderLayout());
		this.add(createGLJPanel(), BorderLayout.CENTER);
		this.setDoubleBuffered(false);

	}

	public void init(GLAutoDrawable drawable) {
		gl = drawable.getGL().getGL2();
		renderer = new PMDRenderer(gl, setting);

		if (pmd != null) {
			try {
				// A failed load is printed and initialization continues without a model.
				renderer.setModel(pmd, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		renderer.initialize();

		animator = new FPSAnimator(drawable, 30);
		animator.start();
	}

	public void display(GLAutoDrawable drawable) {

		renderer.draw(affineParameter);

		try {
			// Each frame also sleeps 5 ms on the drawing thread after rendering.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		renderer.reshape(x, y, width, height);
	}

	public void setPMD(PMD pmd) {
		this.pmd = pmd;
		try {
			// A fresh GLJPanel brings a new GL context and another init call, which creates a new
			// renderer and animator and builds this model on the GL thread.
			rebuild();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setVMD(VMD vmd) {
		renderer.setVMD(vmd);
	}
	
	public void setVPD(VPD vpd) {
		renderer.setPose(vpd, true);
	}

	private void rebuild() {
		// revalidate makes the layout pick up the replacement panel.
		removeAll();
		add(createGLJPanel(), BorderLayout.CENTER);
		revalidate();
	}

	public void dispose(GLAutoDrawable drawable) {
		// The animator stops first so no further display call draws with the renderer being
		// disposed.
		animator.stop();
		renderer.dispose();
	}

	private GLJPanel createGLJPanel() {
		GLJPanel gljPanel = new GLJPanel();
		gljPanel.addGLEventListener(this);

		GLMouseListener listener = new GLMouseListener();
		gljPanel.addMouseListener(listener);
		gljPanel.addMouseMotionListener(listener);
		gljPanel.addMouseWheelListener(listener);
		return gljPanel;
	}

	private void onMousePressed(MouseEvent e) {
		prevMouseX = e.getX();
		prevMouseY = e.getY();
	}

	private void onMouseReleased() {
		prevMouseX = 0;
		prevMouseY = 0;
	}

	private void onMouseDragged(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		if (SwingUtilities.isLeftMouseButton(e)) {
			float diffX = x - prevMouseX;
			// Screen y grows downward, so this difference is flipped to make an upward drag
			// positive.
			float diffY = prevMouseY - y;
			if (e.isControlDown()) {
				// Ctrl plus left drag moves by pixels / 60 and clears the other offset: 60 px to
				// the right adds 1 to distanceX.
				affineParameter.distanceX += diffX / 60;
				affineParameter.distanceY += diffY / 60;
				affineParameter.distanceProjectionX = 0;
				affineParameter.distanceProjectionY = 0;
			} else {
				// Plain left drag uses pixels / 620: 62 px adds 0.1 to distanceProjectionX.
				affineParameter.distanceProjectionX += diffX / 620;
				affineParameter.distanceProjectionY += diffY / 620;
				affineParameter.distanceX = 0;
				affineParameter.distanceY = 0;
			}
		} else if (SwingUtilities.isRightMouseButton(e)) {
			Dimension size = e.getComponent().getSize();
			// A drag across the full width or height is 360 degrees: 200 px over an 800 px wide
			// panel gives thetaY = 90.
			float thetaY = 360.0f * ((float) (x - prevMouseX) / size.width);
			float thetaX = 360.0f * ((float) (prevMouseY - y) / size.height);
			affineParameter.angleX -= thetaX;
			affineParameter.angleY += thetaY;
		}
		// Stored after every drag event, so each event adds only the movement since the previous
		// one.
		prevMouseX = x;
		prevMouseY = y;
	}

	private void onMouseWheelMoved(MouseWheelEvent e) {
		int z = e.getWheelRotation();

		// Each wheel notch adds 1/60 to distanceProjectionZ, with the sign following the rotation
		// direction.
		float diffZ = z / 60f;
		affineParameter.distanceProjectionZ += diffZ;
		prevMouseZ = z;
	}

	public void requestLoadTestShader() {
		renderer.requestLoadTestShader();
	}

	public void resetTestShader() {
		renderer.resetTestShader();
	}

	public PMD getPMD() {
		return (PMD) renderer.getModel();
	}

	public void updateSkinning() {
		renderer.requestLazyUpdateSkinning();
	}

	public PMDRenderer getRenderer() {
		return renderer;
	}

	private class GLMouseListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			onMousePressed(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			onMouseDragged(e);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			onMouseWheelMoved(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			onMouseReleased();
		}

	}

}
