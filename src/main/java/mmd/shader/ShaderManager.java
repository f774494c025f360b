/*
 * Compiles and links GLSL programs on a GL2 context, and remembers each program's two source paths
 * with their file modification times so that changed programs can be rebuilt. loadProgram records
 * a ShaderInfo under the program name, then hands the load to AbstractShaderManager; the create,
 * compile and link methods here are that class's overridable hooks. reloadNecessary walks the
 * inherited programMap, compares the stored times with the files on disk, and calls loadProgram
 * again for each changed program.
 */
package mmd.shader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.media.opengl.GL2;

public class ShaderManager extends AbstractShaderManager {
	private GL2 gl;
	/**
	 * Keyed by program name, as programMap is; reloadNecessary expects an entry for every name in
	 * programMap, and loading the same name again replaces the earlier entry.
	 */
	protected Map<String, ShaderInfo> infoMap;
	
	public ShaderManager(GL2 gl) {
		this.gl = gl;
		this.infoMap = new HashMap<String, ShaderInfo>();
	}

	@Override
	public int loadProgram(
			String programName,
			String vertexShaderPath,
			String flagmentShaderPath) throws IOException {
		ShaderInfo shaderInfo = new ShaderInfo();
		File vertexShaderFile    = new File(vertexShaderPath);
		File fragmentShaderFile  = new File(flagmentShaderPath);
		// File.lastModified returns 0 for a missing or unreadable file, so such a file is stored
		// as time 0.
		shaderInfo.vertexShaderLastModified      = vertexShaderFile.lastModified();
		shaderInfo.flagmentShaderLastModified    = fragmentShaderFile.lastModified();
		shaderInfo.vertexShaderPath              = vertexShaderPath;
		shaderInfo.flagmentShaderPath            = flagmentShaderPath;
		// Recorded before the superclass load, so the entry exists even if that load throws
		// IOException.
		infoMap.put(programName, shaderInfo);
		return super.loadProgram(programName, vertexShaderPath, flagmentShaderPath);
	}
	
	@Override
	protected int createVertexShader() {
		return gl.glCreateShader(GL2.GL_VERTEX_SHADER);
	}

	@Override
	protected int createFragmentShader() {
		return gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);
	}

	@Override
	protected boolean compileShader(int shader, String source, String filePath) {
		boolean compiled = false;
		gl.glShaderSource(shader, 1, new String[] {source}, null);
		gl.glCompileShader(shader);
		
		if (glGetShaderiv(gl, shader, GL2.GL_COMPILE_STATUS).get() == GL2.GL_FALSE) {
			printCompileErrorLog(gl, shader, filePath);
		} else {
			compiled = true;
		}
		return compiled;
	}

	@Override
	public int createProgram(
			int vertexShader,
			int fragmentShader,
			String vertexShaderFile,
			String fragmentShaderFile) {
		int program = gl.glCreateProgram();
		gl.glAttachShader(program, vertexShader);
		gl.glAttachShader(program, fragmentShader);
		// Deleting right after attaching only flags the shaders; GL frees them once the program
		// holding them is deleted, so the link below still sees them.
		gl.glDeleteShader(vertexShader);
		gl.glDeleteShader(fragmentShader);
		gl.glLinkProgram(program);
		if (glGetProgramiv(gl, program, GL2.GL_LINK_STATUS).get() == GL2.GL_FALSE) {
			printLinkErrorLog(gl, program,
					vertexShaderFile + "_" + fragmentShaderFile);
			gl.glDeleteProgram(program);
			// A failed link deletes the program and yields -1, not 0, so callers test for -1.
			program = -1;
		}
		return program;
	}
	
	private void printCompileErrorLog(GL2 gl, int shader, String fileName) {
		IntBuffer logLengthBuffer = glGetShaderiv(gl, shader, GL2.GL_INFO_LOG_LENGTH);
		int logLength = logLengthBuffer.get();
		// The reported length counts the terminating null, so 0 or 1 means an empty log and
		// nothing is printed.
		if (1 < logLength) {
			// get() moved the position to 1 in this one-int buffer; rewinding gives
			// glGetShaderInfoLog room to write the returned length.
			logLengthBuffer.position(0);
			ByteBuffer logBuffer = ByteBuffer.allocate(logLength);
			gl.glGetShaderInfoLog(shader, logLength, logLengthBuffer, logBuffer);
			System.out.println("Compile Error：" + fileName);
			System.out.println(new String(logBuffer.array()));
		}
	}

	private void printLinkErrorLog(GL2 gl, int program, String fileName) {
		IntBuffer logLengthBuffer = glGetProgramiv(gl, program, GL2.GL_INFO_LOG_LENGTH);
		int logLength = logLengthBuffer.get();
		if (1 < logLength) {
			logLengthBuffer.position(0);
			ByteBuffer logBuffer = ByteBuffer.allocate(logLength);
			gl.glGetProgramInfoLog(program, logLength, logLengthBuffer, logBuffer);
			System.out.println("Link Error：" + fileName);
			System.out.println(new String(logBuffer.array()));
		}
	}
	
	private IntBuffer glGetShaderiv(GL2 gl, int shader, int pname) {
		IntBuffer params = IntBuffer.allocate(1);
		gl.glGetShaderiv(shader, pname, params);
		return params;
	}

	private IntBuffer glGetProgramiv(GL2 gl, int program, int pname) {
		IntBuffer params = IntBuffer.allocate(1);
		gl.glGetProgramiv(program, pname, params);
		return params;
	}
	
	public void reloadNecessary() throws IOException {
		Map<String, ShaderInfo> reloadShaderInfoMap = new LinkedHashMap<String, ShaderInfo>();

		// This pass only collects changed programs, so loadProgram never runs while programMap is
		// being iterated; the LinkedHashMap keeps them in that order.
		for (Map.Entry<String, Integer> entry : programMap.entrySet()) {
			String key = entry.getKey();
			ShaderInfo info = infoMap.get(key);
			File vertexShaderFile    = new File(info.vertexShaderPath);
			File fragmentShaderFile  = new File(info.flagmentShaderPath);
			// Any difference counts, not only a newer time: a stored 1000 against a current 2000
			// reloads, and so does a deleted file now reading 0.
			if (info.vertexShaderLastModified != vertexShaderFile.lastModified()
					|| info.flagmentShaderLastModified != fragmentShaderFile.lastModified()) {
				reloadShaderInfoMap.put(key, info);
			} else {
				continue;
			}
			
		}
		
		for (Map.Entry<String, ShaderInfo> entry : reloadShaderInfoMap.entrySet()) {
			ShaderInfo info = entry.getValue();
			// loadProgram stores fresh timestamps, so the next call skips this program until its
			// files change again; an IOException here stops the remaining reloads.
			loadProgram(entry.getKey(), info.vertexShaderPath, info.flagmentShaderPath);
		}
	}
	
	protected static class ShaderInfo {
		protected long   vertexShaderLastModified;
		protected long   flagmentShaderLastModified;
		protected String vertexShaderPath;
		protected String flagmentShaderPath;
	}
}
