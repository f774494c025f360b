/*
 * Supplies the OpenGL ES 2.0 calls behind the inherited shader manager: creating and compiling
 * shader objects, linking them into programs, loading source through the resource manager, and
 * deleting the programs kept in the inherited program map. Compile and link failures are logged
 * under the shader names and reported as a false or zero result rather than an exception.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.nio.IntBuffer;

import jp.dalnodor.mikumikuphoto.resource.ResourceManager;

import mmd.shader.AbstractShaderManager;

public class GLES20ShaderManager extends AbstractShaderManager {
	@Override
	protected int createVertexShader() {
		return GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
	}

	@Override
	protected int createFragmentShader() {
		return GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
	}

	@Override
	protected boolean compileShader(int shader, String source, String shaderName) {
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		
		if(glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS).get() == GLES20.GL_FALSE) {
			printCompileErrorLog(shader, shaderName);
			return false;
		}
		return true;
	}

	@Override
	public int createProgram(int vertexShader, int fragmentShader, String vertexShaderName, String fragmentShaderName) {

		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		// Deleting right after attaching only flags the shaders; they stay attached for the link
		// below and are freed when the program is deleted.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		
    	GLES20.glLinkProgram(program);
    	// When linking fails, the program (and with it its shaders) is deleted and 0 is returned
    	// instead of the program id.
    	if(glGetProgramiv(program, GLES20.GL_LINK_STATUS).get() == GLES20.GL_FALSE) {
    		printLinkErrorLog(program, vertexShaderName + " - " + fragmentShaderName);
    		GLES20.glDeleteProgram(program);
        	program = 0;
    	}
    	
		return program;
	}

	@Override
	protected String readFile(String fileName) throws IOException {
		return ResourceManager.readShader(fileName);
	}

	private void printCompileErrorLog(int shader, String shaderName) {
		
		// Logs only when the driver reports a non-empty info log.
		if(glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH).get() > 0) {
			
			Log.e("Compile Error：" + shaderName,  GLES20.glGetShaderInfoLog(shader));
			
		}
	}
	
	private void printLinkErrorLog(int program, String shaderName) {
		if(glGetProgramiv(program, GLES20.GL_INFO_LOG_LENGTH).get() > 0) {
			Log.e("Link Error：" + shaderName, GLES20.glGetProgramInfoLog(program));
		}
	}
	
    /**
     * Wraps the query in a one-element buffer; callers read the single value with get().
     */
    private IntBuffer glGetShaderiv(int shader, int pname)
    {
    	IntBuffer buffer = IntBuffer.allocate(1);
    	GLES20.glGetShaderiv(shader, pname, buffer);
    	return buffer;
    }
    
    private IntBuffer glGetProgramiv(int program, int pname)
    {
    	IntBuffer buffer = IntBuffer.allocate(1);
    	GLES20.glGetProgramiv(program, pname, buffer);
    	return buffer;
    }

    /**
     * Deletes each program held in the map and then empties it; the GL context that created them
     * must be current.
     */
    public void clear() {
        for(Integer program : programMap.values()) {
            GLES20.glDeleteProgram(program);
        }
        programMap.clear();
    }
}
