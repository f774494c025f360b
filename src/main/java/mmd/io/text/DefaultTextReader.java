package mmd.io.text;

import mmd.io.IMMDDataReader;

/**
 * Reads a fixed-size field that holds a zero-terminated string, and always consumes exactly
 * sourceSize bytes.
 */
public class DefaultTextReader implements ITextReader {

	private IMMDDataReader reader;
	private String charsetName;
	
	public DefaultTextReader(IMMDDataReader reader, String charsetName){
		this.reader = reader;
		this.charsetName = charsetName;
	}

	@Override
	public String read(int sourceSize) throws Exception{
		//get byte from binary source
		byte[] nameByte = new byte[sourceSize];
		int nameLength = 0;
		for (int i = 0; i < sourceSize; i++) {
			byte bb = reader.readByte();
			//stop at the terminating '\0'
			if (bb == '\0') {
				break;
			}
			nameByte[i] = bb;
			nameLength++;
		}

		//convert as native encoding
		String result = new String(nameByte,0,nameLength,charsetName);
		
		//discard the bytes following '\0'
		for (int i = nameLength + 1; i < nameByte.length; i++) {
			reader.readByte();
		}
		
		return result;
	}

}
