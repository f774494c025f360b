/*
 * Accepts directories, so a file chooser can still navigate into them, and files whose extension
 * IOUtil.isSameExtension matches; the description labels the filter.
 */
package mmd.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import mmd.util.IOUtil;

public class MMDFileFilter extends FileFilter {

	private String extention;
	private String desc;

	public MMDFileFilter(String extention, String desc) {
		this.extention = extention;
		this.desc = desc;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() ? true : IOUtil.isSameExtension(f, extention);
	}

	@Override
	public String getDescription() {
		return this.desc;
	}

}
