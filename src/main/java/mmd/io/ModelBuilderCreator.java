/*
 * Picks a model builder from a file name's extension: PMDBuilder for pmd, PMXBuilder for pmx, and
 * null for anything else, so callers must check the result.
 */
package mmd.io;

import java.io.File;

import mmd.util.IOUtil;

/**
 * モデルビルダーを生成するクラス
 * 
 */
public class ModelBuilderCreator {

    public static IModelBuilder<?> createModelBuilder(final File modelFile) {
	// Only the name is inspected; the file is not opened here.
	return createModelBuilder(modelFile.getName());
    }

    public static IModelBuilder<?> createModelBuilder(
	    final String modelFileName) {
	return IOUtil.isSameExtension(modelFileName, "pmd") ? new PMDBuilder()
		: IOUtil.isSameExtension(modelFileName, "pmx") ? new PMXBuilder()
			: null;
    }
}
