package mmd.io.text;

/**
 * MMD text reading interface
 */
public interface ITextReader {

  /**
   * Implementations consume exactly sourceSize bytes from the reader and return them decoded as a
   * string.
   */
  String read(int sourceSize) throws Exception;

}
