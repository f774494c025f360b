package mmd.io;

import java.io.File;
import java.io.InputStream;

import mmd.struct.IModel;

/**
 * モデルビルダー
 * 
 */
public interface IModelBuilder<Model extends IModel> {

    /**
     * 解析する
     * 
     * @param modelFile
     * @return Model
     * @throws Exception
     */
    public Model parse(File modelFile) throws Exception;

    /**
     * 解析する
     * 
     * @param in
     * @return Model
     * @throws Exception
     */
    public Model parse(InputStream in) throws Exception;

    /**
     * 解析する
     * 
     * @param reader
     * @return
     * @throws Exception
     */
    public Model parse(IMMDDataReader reader) throws Exception;
}
