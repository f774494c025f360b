/*
 * Keeps one process-wide MMDSetting: initialize loads it from setting.xml, get returns it, and
 * save writes it back. get returns null until initialize has run. Read and write failures are
 * printed, not thrown.
 */
package mmd.option;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import mmd.util.IOUtil;

public class MMDSettingHolder {

  /**
   * A relative name, so the file is resolved against the working directory.
   */
  private static final String FILE_NAME = "setting.xml";
  private static MMDSetting SETTING;

  private MMDSettingHolder() {

  }

  public static void initialize() {
    File file = new File(FILE_NAME);
    if (file.exists()) {
      FileInputStream input = null;
      try {
        input = new FileInputStream(file);
        XStream xstream = new XStream(new DomDriver());
        xstream.processAnnotations(MMDSetting.class);
        // Lists the two types XStream may build from this file, the setting itself and its window
        // bounds.
        xstream.allowTypes(new Class[] { MMDSetting.class, Rectangle.class });
        SETTING = (MMDSetting) xstream.fromXML(input);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        IOUtil.closeQuietly(input);
      }
    }
    // Covers both a missing file and a failed read, and leaves a fresh object with default field
    // values.
    if (SETTING == null) {
      SETTING = new MMDSetting();
    }
  }

  public static MMDSetting get() {
    return SETTING;
  }

  public static void save() {
    FileOutputStream output = null;
    try {
      output = new FileOutputStream(new File(FILE_NAME));
      XStream xstream = new XStream(new DomDriver());
      xstream.processAnnotations(MMDSetting.class);
      xstream.toXML(SETTING, output);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      IOUtil.closeQuietly(output);
    }
  }

}
