/*
 * Opens a 500 by 500 window with a load button above an image panel. Each click reads the fixed
 * TGA file into the shared image field and asks the panel to repaint.
 */
package mmd.io;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Manual viewer for TGAReader. Each button press reads one fixed file and paints it at the
 * top-left corner of the panel.
 */
public class TGAReaderTest {
    /**
     * This is static so the anonymous panel and listener share it. It stays null until a read
     * succeeds, and paint skips drawing while it is null.
     */
    private static Image image;
    
    public static void main(String[] args) {
        JPanel imagePanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                // The normal panel painting runs first, so the image is drawn over a cleared
                // background.
                super.paint(g);
                if (image != null) {
                    g.drawImage(image, 0, 0, this);
                }
            }
        };
        JButton button = new JButton("読み込み");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The read runs on the event thread. If it throws, the previous image is kept and
                // repainted.
                loadImage();
                // Queues a repaint, which then draws whatever image holds after the read.
                imagePanel.repaint();
            }
        });
        
        JFrame frame = new JFrame();
        frame.add(imagePanel, BorderLayout.CENTER);
        frame.add(button, BorderLayout.NORTH);
        frame.setSize(500, 500);
        // Passing null centres the frame on the screen. Closing it ends the JVM.
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
    
    private static void loadImage() {
        try {
            // ColorOrder.RGB is passed as is. Any exception, including a missing file, is only
            // printed.
            TGAReader reader = new TGAReader(TGAReader.ColorOrder.RGB);
            image = reader.read(new File("D:\\MMD\\スカーレット姉妹長身(ミント版)\\フランドール・S長身版\\txFlandre3.tga"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
