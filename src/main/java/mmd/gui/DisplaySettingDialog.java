/*
 * Builds a settings dialog whose controls write straight into a shared RenderSetting: four color
 * swatches for the background and light colors, three sliders for the light position, a slider for
 * edge width, and a face combo plus slider that blends a morph into the renderer's vertex array.
 * Construction runs initComponents, installListener and initLayout in that order, so every control
 * exists and holds its starting value before any listener is attached. Swing events reach handler
 * methods, which update the setting or, for faces, call FaceChanger and request a lazy skinning
 * update from the panel's renderer.
 */
package mmd.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mmd.bo.BufferInfo;
import mmd.renderer.FaceChanger;
import mmd.renderer.RenderSetting;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDFace;

public class DisplaySettingDialog extends JDialog {

	private JLabel ambientColorLabel = null;
	private JLabel backgroundColorLabel = null;
	private JLabel diffuseColorLabel = null;
	private JSlider edgeSlider;
	private JTextField edgeText;

	private JComboBox faceCombo;

	private JSlider faceSlider;

	private JTextField faceText;

	private JSlider lightnOrientationXSlider = null;
	private JTextField lightnOrientationXText;
	private JSlider lightnOrientationYSlider = null;
	private JTextField lightnOrientationYText;
	private JSlider lightnOrientationZSlider = null;
	private JTextField lightnOrientationZText;
	private PMD pmd;
	private JLabel specularColorLabel = null;

	/**
	 * Slider value last applied to a face; a repeat of it is skipped in onFaceSliderChange, and it
	 * is set only after a blend succeeds.
	 */
	int prevvalue = 0;
	private MMDPanel mmdPanel;
	private RenderSetting setting;

	public DisplaySettingDialog(Window owner, MMDPanel mmdPanel, RenderSetting setting) {
		super(owner);
		this.mmdPanel = mmdPanel;
		this.setting = setting;

		// Closing frees the dialog; a new instance rereads the current values from the setting.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		initialize();
		pack();
	}

	private void initialize() {
		// Components must exist before listeners and layout use them, and their values are set
		// before listeners attach, so the initial setValue calls do not write back into the
		// setting.
		this.initComponents();
		this.installListener();
		this.initLayout();
	}

	private void initComponents() {
		backgroundColorLabel = this.createColorLabel(setting.pmdBackground);
		diffuseColorLabel = this.createColorLabel(setting.lightDiffuse);
		ambientColorLabel = this.createColorLabel(setting.lightAmbient);
		specularColorLabel = this.createColorLabel(setting.lightSpecular);

		initLightOrientationComponents();
		initEdgeComponents();
		initFaceComponents();
	}

	private void initEdgeComponents() {
		edgeSlider = new JSlider(0, 20);
		// The slider holds width times 100, truncated: width 0.05 gives 5, and the range 0 to 20
		// covers widths 0 to 0.2.
		edgeSlider.setValue((int) (setting.edgeWidth * 100));
		edgeText = new JTextField(String.valueOf(setting.edgeWidth));
		edgeText.setPreferredSize(new Dimension(40, 30));
	}

	private void initLightOrientationComponents() {
		float[] lightPosition = setting.lightPosition;

		lightnOrientationXSlider = new JSlider(-100, 100);
		lightnOrientationYSlider = new JSlider(-100, 100);
		lightnOrientationZSlider = new JSlider(-100, 100);

		// The int cast truncates each coordinate, and JSlider clamps values outside -100 to 100,
		// so a slider can differ from the text shown until it is moved.
		lightnOrientationXSlider.setValue((int) lightPosition[0]);
		lightnOrientationYSlider.setValue((int) lightPosition[1]);
		lightnOrientationZSlider.setValue((int) lightPosition[2]);

		lightnOrientationXText = new JTextField(String.valueOf(lightPosition[0]));
		lightnOrientationXText.setPreferredSize(new Dimension(40, 30));
		// These text fields only mirror the sliders.
		lightnOrientationXText.setEditable(false);

		lightnOrientationYText = new JTextField(String.valueOf(lightPosition[1]));
		lightnOrientationYText.setPreferredSize(new Dimension(40, 30));
		lightnOrientationYText.setEditable(false);

		lightnOrientationZText = new JTextField(String.valueOf(lightPosition[2]));
		lightnOrientationZText.setPreferredSize(new Dimension(40, 30));
		lightnOrientationZText.setEditable(false);
	}

	private void initLayout() {

		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		add(createLightPanel(), c);
		c.gridy++;
		c.gridx = 0;
		add(createLightOrientationPanel(), c);
		c.gridy++;
		c.gridx = 0;
		add(createEdgePanel(), c);
		c.gridy++;
		c.gridx = 0;
		add(createFacePanel(), c);

	}

	private JPanel createLightPanel() {

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// Two rows, each with two pairs of a caption and its color swatch.
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(2, 15, 2, 2);
		panel.add(new JLabel("背景色"), c);
		c.gridx++;
		panel.add(backgroundColorLabel, c);
		c.gridx++;
		panel.add(new JLabel("拡散光"), c);
		c.gridx++;
		panel.add(diffuseColorLabel, c);

		c.gridy++;
		c.gridx = 0;
		panel.add(new JLabel("環境光"), c);
		c.gridx++;
		panel.add(ambientColorLabel, c);
		c.gridx++;
		panel.add(new JLabel("鏡面光"), c);
		c.gridx++;
		panel.add(specularColorLabel, c);
		return panel;
	}

	private JPanel createLightOrientationPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("照明方向"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(2, 15, 2, 2);
		panel.add(new JLabel("X:"), c);
		c.gridx++;
		panel.add(lightnOrientationXSlider, c);
		c.gridx++;
		panel.add(lightnOrientationXText, c);

		c.gridy++;
		c.gridx = 0;
		panel.add(new JLabel("Y:"), c);
		c.gridx++;
		panel.add(lightnOrientationYSlider, c);
		c.gridx++;
		panel.add(lightnOrientationYText, c);

		c.gridy++;
		c.gridx = 0;
		panel.add(new JLabel("Z:"), c);
		c.gridx++;
		panel.add(lightnOrientationZSlider, c);
		c.gridx++;
		panel.add(lightnOrientationZText, c);

		return panel;
	}

	private Component createEdgePanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("エッジ"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(2, 15, 2, 2);
		panel.add(edgeSlider, c);
		c.gridx++;
		panel.add(edgeText, c);

		return panel;
	}

	private Component createFacePanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("表情"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(2, 15, 2, 2);
		panel.add(faceCombo, c);
		c.gridx++;
		panel.add(faceSlider, c);
		c.gridx++;
		panel.add(faceText, c);

		return panel;
	}

	private void installListener() {
		ColorLabelListener colorLabelListener = new ColorLabelListener();
		backgroundColorLabel.addMouseListener(colorLabelListener);
		backgroundColorLabel.addPropertyChangeListener("background", colorLabelListener);
		diffuseColorLabel.addMouseListener(colorLabelListener);
		diffuseColorLabel.addPropertyChangeListener("background", colorLabelListener);
		ambientColorLabel.addMouseListener(colorLabelListener);
		ambientColorLabel.addPropertyChangeListener("background", colorLabelListener);
		specularColorLabel.addMouseListener(colorLabelListener);
		specularColorLabel.addPropertyChangeListener("background", colorLabelListener);

		LightSliderListener lightSliderListener = new LightSliderListener();
		lightnOrientationXSlider.addChangeListener(lightSliderListener);
		lightnOrientationYSlider.addChangeListener(lightSliderListener);
		lightnOrientationZSlider.addChangeListener(lightSliderListener);

		edgeSlider.addChangeListener(new EdgeSliderListener());

		// Selecting another face does not blend by itself; blending happens only when the slider
		// moves.
		faceCombo.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				onFaceItemSelected();
			}

		});

		faceSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onFaceSliderChange();
			}
		});

	}

	private void onClickColorLabel(Component label) {
		// The chooser starts at the label's current color and returns null on cancel, which leaves
		// the label unchanged.
		Color color = JColorChooser.showDialog(this, "色の設定", label.getBackground());
		if (color != null) {
			// setBackground fires the "background" property change that ColorLabelListener turns
			// into a setting update; picking the same color fires nothing.
			label.setBackground(color);
		}
	}

	private void onChangeColorLabelBackground(Object label, Color color) {
		float[] rgba = color.getRGBComponents(null);
		// Alpha is stored as 0 for every color picked here.
		rgba[3] = 0;
		// Labels are matched by identity; a source that is none of the four is ignored, and each
		// matched field gets the newly allocated array.
		if (label == backgroundColorLabel) {
			setting.pmdBackground = rgba;
		} else if (label == diffuseColorLabel) {
			setting.lightDiffuse = rgba;
		} else if (label == ambientColorLabel) {
			setting.lightAmbient = rgba;
		} else if (label == specularColorLabel) {
			setting.lightSpecular = rgba;
		}
	}

	private void onStateChangeLightSlider(ChangeEvent e) {
		// All three sliders are read whichever one fired, so the setting always holds the full
		// current triple.
		float x = lightnOrientationXSlider.getValue();
		float y = lightnOrientationYSlider.getValue();
		float z = lightnOrientationZSlider.getValue();

		lightnOrientationXText.setText(String.valueOf(x));
		lightnOrientationYText.setText(String.valueOf(y));
		lightnOrientationZText.setText(String.valueOf(z));

		setting.lightPosition[0] = x;
		setting.lightPosition[1] = y;
		setting.lightPosition[2] = z;
		// w is fixed at 1, so the four values form a homogeneous point.
		setting.lightPosition[3] = 1f;

		// Recomputed after every light change so the shadow matrix follows the new position.
		setting.recalcPlanarProjectedShadowMatrix();
	}

	private void onStateChangeEdgeSlider(ChangeEvent e) {
		// Inverse of the scaling in initEdgeComponents: slider value 7 gives width 0.07.
		float edgeWidth = edgeSlider.getValue() / 100f;
		edgeText.setText(String.valueOf(edgeWidth));

		setting.edgeWidth = edgeWidth;
	}

	@SuppressWarnings("unchecked")
	private void initFaceComponents() {
		faceCombo = new JComboBox();
		faceCombo.setPreferredSize(new Dimension(100, 30));

		faceSlider = new JSlider(0, 100);
		faceSlider.setValue(0);

		faceText = new JTextField();
		faceText.setPreferredSize(new Dimension(40, 30));

		// Read once here; onFaceSliderChange uses this copy for base positions, while
		// getSelectedFace asks the panel again.
		pmd = mmdPanel.getPMD();

		// face 0 is the base face and is not listed
		if (pmd != null && pmd.faceArray != null && pmd.faceArray.length != 0) {
			// Combo index i stands for face i + 1: a model with 4 faces lists faces 1, 2 and 3 at
			// indices 0 to 2.
			for (int i = 1; i < pmd.faceArray.length; i++) {
				PMDFace face = pmd.faceArray[i];
				faceCombo.addItem(face.type + ":" + face.name);
			}
		}
	}

	private void onFaceItemSelected() {
		getSelectedFace();
	}

	private void onFaceSliderChange() {
		PMDFace face = getSelectedFace();
		if (face == null) {
			return;
		}
		int value = faceSlider.getValue();
		// The text follows the slider even when the value repeats and no blend is done.
		faceText.setText(String.valueOf(value));

		if (prevvalue == value)
			return;
		try {
			BufferInfo bufferInfo = mmdPanel.getRenderer().getBufferInfo();
			// Slider range 0 to 100 maps to a rate of 0.0 to 1.0; value 50 gives 0.5.
			float faceRate = value / 100f;
			// Passes the face's vertices, the renderer's transformVertexArray and the model's base
			// positions to FaceChanger, then asks for skinning to be redone lazily so the change
			// appears on a later frame.
			FaceChanger.blendFace(face.vertices, bufferInfo.transformVertexArray, pmd.positionVectorArray, faceRate);
			mmdPanel.getRenderer().requestLazyUpdateSkinning(new SkinningRequestParameter());
			prevvalue = value;
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	private PMDFace getSelectedFace() {
		int selectedIndex = faceCombo.getSelectedIndex();
		PMDFace face = null;
		// -1 means no selection, as with an empty combo when the model has at most one face.
		if (selectedIndex < 0) {
			face = null;
		} else {
			// combo entries start at face 1
			selectedIndex = selectedIndex + 1;
			PMD pmd = mmdPanel.getPMD();
			face = pmd.faceArray[selectedIndex];
		}
		return face;
	}

	/**
	 * One instance serves all four swatches: a mouse release opens the chooser, and the resulting
	 * background change is routed back by its source.
	 */
	private class ColorLabelListener extends MouseAdapter implements PropertyChangeListener {

		@Override
		public void mouseReleased(MouseEvent e) {
			onClickColorLabel(e.getComponent());
		}

		public void propertyChange(PropertyChangeEvent e) {
			onChangeColorLabelBackground(e.getSource(), (Color) e.getNewValue());
		}
	}

	private JLabel createColorLabel(float[] color) {
		JLabel label = new JLabel();
		// Shown fully opaque whatever the stored alpha; setOpaque is needed for a JLabel to paint
		// its background.
		label.setBackground(new Color(color[0], color[1], color[2], 1f));
		label.setOpaque(true);
		label.setPreferredSize(new Dimension(40, 30));
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		label.setFocusable(true);
		return label;
	}

	private class LightSliderListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			onStateChangeLightSlider(e);
		}

	}

	private class EdgeSliderListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			onStateChangeEdgeSlider(e);
		}

	}

}
