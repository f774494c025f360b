/*
 * Reads exactly sourceSize bytes from the data reader and decodes all of them with the given
 * charset, keeping any zero bytes instead of stopping at the first one.
 */
package mmd.io.text;

import mmd.io.IMMDDataReader;

public class UTF16LETextReader implements ITextReader {
  private IMMDDataReader reader;
  private String charsetName;

  public UTF16LETextReader(IMMDDataReader reader, String charsetName) {
    this.reader = reader;
    this.charsetName = charsetName;
  }

  @Override
  public String read(int sourceSize) throws Exception {
    byte[] textByte = new byte[sourceSize];

    //get byte from binary source
    for (int i = 0; i < sourceSize; i++) {
      textByte[i] = reader.readByte();
    }
    return new String(textByte, 0, sourceSize, charsetName);
  }
}
