/*
 * Holds the saved user choices: whether PMD and VMD files from the last exit are reused, the last
 * chosen PMD, VMD and VPD paths and directory, and the window bounds. It has only plain getters
 * and setters, and MMDSettingHolder writes and reads it as XML.
 */
package mmd.option;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * The alias gives the root element name in the XML file, and the holder processes this annotation
 * both when reading and when writing, so the two sides agree on it.
 */
@XStreamAlias("MMDSetting")
public class MMDSetting implements Serializable {

	private boolean isUsePMDAtLastExit;
	private String lastSelectedPMDPath;
	private boolean isUseVMDAtLastExit;
	private String lastSelectedVMDPath;

	/**
	 * Rectangle is one of the two types the holder lists as allowed when it reads the file.
	 */
	private Rectangle windowBounds;
	private String lastSelectedDirectory;
	private String lastSelectedVPDPath;

	public boolean isUsePMDAtLastExit() {
		return isUsePMDAtLastExit;
	}

	public void setUsePMDAtLastExit(boolean isUsePMDAtLastExit) {
		this.isUsePMDAtLastExit = isUsePMDAtLastExit;
	}

	public String getLastSelectedPMDPath() {
		return lastSelectedPMDPath;
	}

	public void setLastSelectedPMDPath(String lastSelectedPMDPath) {
		this.lastSelectedPMDPath = lastSelectedPMDPath;
	}

	public boolean isUseVMDAtLastExit() {
		return isUseVMDAtLastExit;
	}

	public void setUseVMDAtLastExit(boolean isUseVMDAtLastExit) {
		this.isUseVMDAtLastExit = isUseVMDAtLastExit;
	}

	public String getLastSelectedVMDPath() {
		return lastSelectedVMDPath;
	}

	public void setLastSelectedVMDPath(String lastSelectedVMDPath) {
		this.lastSelectedVMDPath = lastSelectedVMDPath;
	}

	public Rectangle getWindowBounds() {
		return windowBounds;
	}

	public void setWindowBounds(Rectangle windowBounds) {
		this.windowBounds = windowBounds;
	}

	public String getLastSelectedDirectory() {
		return lastSelectedDirectory;
	}

	public void setLastSelectedDirectory(String lastSelectedDirectory) {
		this.lastSelectedDirectory = lastSelectedDirectory;
	}

	public String getLastSelectedVPDPath() {
		return lastSelectedVPDPath;
	}

	public void setLastSelectedVPDPath(String lastSelectedVPDPath) {
		this.lastSelectedVPDPath = lastSelectedVPDPath;
	}

}
