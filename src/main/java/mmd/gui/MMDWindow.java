/*
 * Builds the main Swing frame: an MMDPanel in the centre, a menu bar for opening model, motion and
 * pose files, and two buttons below that switch the panel's test shader. The constructor's order
 * matters: settings are initialised first so that initMMDPanel can reload the last model,
 * listeners are attached to components that initComponents has just created, and initLayout then
 * restores the saved window bounds. Each open action runs selectFile, parses the file with the
 * matching builder, and only on success records the path in the shared MMDSettingHolder and hands
 * the result to the panel. Closing the window stores its bounds and saves the settings.
 */
package mmd.gui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import mmd.io.PMDBuilder;
import mmd.io.VMDBuilder;
import mmd.io.VPDBuilder;
import mmd.option.MMDSetting;
import mmd.option.MMDSettingHolder;
import mmd.renderer.RenderSetting;
import mmd.struct.pmd.PMD;
import mmd.struct.vmd.VMD;
import mmd.struct.vpd.VPD;
import mmd.util.StringUtil;

public class MMDWindow extends JFrame {
    
    private static final int DEFAULT_WINDOW_HEIGHT = 480;
    private static final int DEFAULT_WINDOW_WIDTH = 640;
    
    private JMenuItem displaySettingMenuItem;
    private JMenu fileMenu;
    private JButton loadShaderButton;
    private JMenuBar menuBar;
    private MMDPanel mmdPanel;
    private JMenuItem openModelMenuItem;
    private JMenuItem openMotionMenuItem;
    private JMenuItem openPoseMenuItem;
    private JMenu optionMenu;
    private JMenuItem optionMenuItem;
    private JButton resetShaderButton;
    
    /**
     * One RenderSetting instance is passed both to the MMDPanel and to every DisplaySettingDialog,
     * so the dialog works on the same object the panel was built with.
     */
    private RenderSetting setting;
    
    public static void main(String[] args) {
        new MMDWindow().setVisible(true);
    }
    
    public MMDWindow() {
        setting = new RenderSetting();
        
        // Must run before initComponents and initLayout, because initMMDPanel reads the last PMD
        // path and initLayout reads the window bounds from MMDSettingHolder.get().
        MMDSettingHolder.initialize();
        initComponents();
        // Listeners are attached to menu items and buttons that initComponents creates; running
        // this first would throw a NullPointerException.
        installListener();
        initLayout();
        
        // JFrame dispatches windowClosing to its listeners before applying EXIT_ON_CLOSE, so
        // onCloseWindow still saves the settings before the VM exits.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }
    
    private void initComponents() {
        initMenu();
        initMMDPanel();
        
        loadShaderButton = new JButton("シェーダをロード");
        resetShaderButton = new JButton("シェーダをリセット");
    }
    
    private void installListener() {
        openModelMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOpenModel();
            }
        });
        openMotionMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openMotion();
            }
        });
        openPoseMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openPose();
            }
        });
        displaySettingMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDisplaySetting();
            }
        });
        loadShaderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mmdPanel.requestLoadTestShader();
            }
        });
        resetShaderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mmdPanel.resetTestShader();
            }
        });
        // ウィンドウへのリスナ
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCloseWindow();
            }
        });
    }
    
    private void initLayout() {
        add(menuBar, BorderLayout.NORTH);
        add(mmdPanel, BorderLayout.CENTER);
        add(createControlShaderPanel(), BorderLayout.SOUTH);
        
        MMDSetting setting = MMDSettingHolder.get();
        Rectangle windowBounds = setting.getWindowBounds();
        // Saved bounds are restored as they are; with none stored, a 640x480 window is used and
        // setLocationRelativeTo(null) centres it on the screen.
        if (windowBounds != null) {
            setBounds(windowBounds);
        } else {
            setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
            setLocationRelativeTo(null);
        }
    }
    
    private void initMMDPanel() {
        // pmd stays null when no path is stored or when loading fails, and the panel is then
        // created without a model.
        PMD pmd = null;
        String pmdPath = MMDSettingHolder.get().getLastSelectedPMDPath();
        if (StringUtil.isNotEmpty(pmdPath)) {
            pmd = loadPMD(new File(pmdPath));
        }
        mmdPanel = new MMDPanel(setting, pmd);
    }
    
    private void initMenu() {
        menuBar = new JMenuBar();
        
        fileMenu = new JMenu("ファイル");
        
        openModelMenuItem = new JMenuItem("モデルを開く");
        openMotionMenuItem = new JMenuItem("モーションを開く");
        openPoseMenuItem = new JMenuItem("ポーズを開く");
        
        fileMenu.add(openModelMenuItem);
        fileMenu.add(openMotionMenuItem);
        fileMenu.add(openPoseMenuItem);
        
        optionMenu = new JMenu("オプション");
        
        optionMenuItem = new JMenuItem("オプション");
        displaySettingMenuItem = new JMenuItem("表示設定");
        
        optionMenu.add(optionMenuItem);
        optionMenu.add(displaySettingMenuItem);
        
        menuBar.add(fileMenu);
        menuBar.add(optionMenu);
    }
    
    private void onOpenModel() {
        // selectFile returns null on cancel or for a missing file, and loadPMD then returns null
        // too, so the current model stays.
        File file = selectFile("pmd", "*.pmd", MMDSettingHolder.get().getLastSelectedPMDPath());
        PMD pmd = loadPMD(file);
        if (pmd != null) {
            // The path is remembered only after a successful parse, so a file that fails to parse
            // does not become the next starting point.
            MMDSettingHolder.get().setLastSelectedPMDPath(file.getAbsolutePath());
            mmdPanel.setPMD(pmd);
        }
    }
    
    private void openMotion() {
        File file = selectFile("vmd", "*.vmd", MMDSettingHolder.get().getLastSelectedVMDPath());
        VMD vmd = loadVMD(file);
        if (vmd != null) {
            MMDSettingHolder.get().setLastSelectedVMDPath(file.getAbsolutePath());
            mmdPanel.setVMD(vmd);
        }
    }
    
    private void openPose() {
        File file = selectFile("vpd", "*.vpd", MMDSettingHolder.get().getLastSelectedVPDPath());
        VPD vpd = loadVPD(file);
        if (vpd != null) {
            MMDSettingHolder.get().setLastSelectedVPDPath(file.getAbsolutePath());
            mmdPanel.setVPD(vpd);
        }
    }
    
    private void onDisplaySetting() {
        DisplaySettingDialog dialog = new DisplaySettingDialog(this, mmdPanel, setting);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    
    private PMD loadPMD(File file) {
        PMD pmd = null;
        // Returns null for a null or missing file and for any exception thrown while parsing; the
        // exception is printed, not rethrown.
        if (file != null && file.exists()) {
            try {
                PMDBuilder builder = new PMDBuilder();
                pmd = builder.parse(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pmd;
    }
    
    private VMD loadVMD(File file) {
        VMD vmd = null;
        // Same rules as loadPMD: null for a null or missing file or a parse exception.
        if (file != null && file.exists()) {
            try {
                VMDBuilder builder = new VMDBuilder();
                vmd = builder.parse(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vmd;
    }
    
    private VPD loadVPD(File file) {
        VPD vpd = null;
        // Same rules as loadPMD, using the VPD builder.
        if (file != null && file.exists()) {
            try {
                VPDBuilder builder = new VPDBuilder();
                vpd = builder.parse(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vpd;
    }
    
    public File selectFile(String extention, String desc, String lastSelectedFilePath) {
        MMDSetting mmdSetting = MMDSettingHolder.get();
        
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new MMDFileFilter(extention, desc));
        
        fileChooser.setDialogTitle("ファイルを選択してください。");
        
        // Chooses the starting directory: the parent of the last selected file if that file still
        // exists, otherwise the last selected directory from the settings, falling back to "."
        // through StringUtil.defaultString. For example, if the last model was deleted, the
        // chooser opens in the last directory used for any file type.
        if (StringUtil.isNotEmpty(lastSelectedFilePath)) {
            File file = new File(lastSelectedFilePath);
            if (file.exists()) {
                fileChooser.setCurrentDirectory(file.getParentFile());
            } else {
                fileChooser.setCurrentDirectory(new File(StringUtil.defaultString(mmdSetting.getLastSelectedDirectory(), ".")));
            }
        } else {
            fileChooser.setCurrentDirectory(new File(StringUtil.defaultString(mmdSetting.getLastSelectedDirectory(), ".")));
        }
        
        File file = null;
        // showOpenDialog blocks until the dialog closes; cancel or an error leaves file null.
        int option = fileChooser.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            file = fileChooser.getSelectedFile();
            // A typed name that does not exist gives null; otherwise its parent becomes the shared
            // last directory, which later serves every file type.
            if (!file.exists()) {
                file = null;
            } else {
                mmdSetting.setLastSelectedDirectory(file.getParent());
            }
        }
        return file;
    }
    
    /**
     * ウィンドウが閉じられる際に呼び出される。
     */
    private void onCloseWindow() {
        MMDSetting setting = MMDSettingHolder.get();
        // The bounds must be stored before save() so that initLayout can restore them on the next
        // start.
        setting.setWindowBounds(getBounds());
        MMDSettingHolder.save();
    }
    
    private JPanel createControlShaderPanel() {
        JPanel panel = new JPanel();
        // X_AXIS lays the two shader buttons side by side.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(loadShaderButton);
        panel.add(resetShaderButton);
        return panel;
    }
}
