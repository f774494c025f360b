/*
 * Loads shader source files and builds named programs, leaving the graphics calls to subclasses.
 * loadProgram creates and compiles the vertex shader, then the fragment shader, and links the two
 * through createProgram. It records the resulting id under the given name. Zero marks failure and
 * is stored as well, so a failed name still maps to 0.
 */
package mmd.shader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractShaderManager {
	protected Map<String, Integer> programMap = new HashMap<String, Integer>();

	/**
	 * Unboxes the map value, so a name never passed to loadProgram throws NullPointerException
	 * instead of returning 0.
	 */
	public int getProgram(String name) {
		return programMap.get(name);
	}

	public int loadProgram(String name, String vortexShaderFilePath, String fragmentShaderFilePath) throws IOException {
		// The fragment shader is only created when the vertex shader compiled.
		int vortexShaderId = loadVertexShader(vortexShaderFilePath);
		if (vortexShaderId == 0) {
			programMap.put(name, 0);
			return 0;
		}
		int fragmentShaderId = loadFragmentShader(fragmentShaderFilePath);
		if (fragmentShaderId == 0) {
			programMap.put(name, 0);
			return 0;
		}
		int programId = this.createProgram(vortexShaderId, fragmentShaderId, vortexShaderFilePath, fragmentShaderFilePath);
		programMap.put(name, programId);
		return programId;
	}

	/**
	 * コンパイル済みShaderオブジェクトのIDを返す。
	 */
	public int loadVertexShader(String vertexShaderFilePath) throws IOException {
		// The shader object is created before the file is read, so an IOException from readFile
		// propagates after creation.
		int vortexShaderId = createVertexShader();
		String vertexShaderPrg = this.readFile(vertexShaderFilePath);
		boolean result = compileShader(vortexShaderId, vertexShaderPrg, vertexShaderFilePath);
		return result ? vortexShaderId : 0;
	}

	public int loadFragmentShader(String fragmentShaderFilePath) throws IOException {
		int fragmentShaderId = createFragmentShader();
		String fragmentShaderPrg = this.readFile(fragmentShaderFilePath);
		boolean result = compileShader(fragmentShaderId, fragmentShaderPrg, fragmentShaderFilePath);
		return result ? fragmentShaderId : 0;
	}

	/**
	 * Rejoins the lines with a single newline, so the result always ends with a newline and CRLF
	 * endings become plain newlines. FileReader uses the platform default charset. The reader is
	 * closed in finally even when reading throws.
	 */
	protected String readFile(String filePath) throws IOException {
		StringBuilder buffer = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filePath));
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return buffer.toString();
	}

	protected abstract int createVertexShader();

	protected abstract int createFragmentShader();

	/**
	 * A false result makes the load methods return 0 for that shader.
	 */
	protected abstract boolean compileShader(int shaderId, String shaderProgram, String filePath);

	public abstract int createProgram(int vortexShaderId, int fragmentShaderId, String vortexShaderFilePath, String fragmentShaderFilePath);

}
