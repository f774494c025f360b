/*
 * Accepts a file only by the extension of its name, compared against the given list through
 * IOUtil. The directory is ignored.
 */
package jp.dalnodor.mikumikuphoto.util;

import java.io.File;
import java.io.FilenameFilter;

import mmd.util.IOUtil;

/**
 * MMPのFilterクラス
 *
 */
public class MikuPhotoFilenameFilter implements FilenameFilter {
    private String[] extentions;

    public MikuPhotoFilenameFilter(String[] extentions) {
        this.extentions = extentions;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return IOUtil.isSameExtension(filename, extentions);
    }
}
