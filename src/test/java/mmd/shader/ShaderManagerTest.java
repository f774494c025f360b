/*
 * Runs AbstractShaderManager.loadProgram against a fake with fixed shader ids. Its compile fails
 * only for bad.fs, and its createProgram records its arguments and returns 3. A failed compile
 * must return and register 0 without reaching createProgram, so only the good pair, 1+2, is
 * recorded.
 */
package mmd.shader;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShaderManagerTest {

	/** A shader that does not compile registers program 0, and no program is made of it. */
	@Test
	public void failedCompileMakesNoProgram() throws Exception {
		final List<String> programs = new ArrayList<String>();
		AbstractShaderManager manager = new AbstractShaderManager() {
			protected String readFile(String path) { return path; }
			protected int createVertexShader() { return 1; }
			protected int createFragmentShader() { return 2; }
			protected boolean compileShader(int shader, String source, String path) { return !path.equals("bad.fs"); }
			public int createProgram(int vertex, int fragment, String vertexPath, String fragmentPath) {
				programs.add(vertex + "+" + fragment);
				return 3;
			}
		};
		assertEquals(0, manager.loadProgram("bad", "a.vs", "bad.fs"));
		assertEquals(0, manager.getProgram("bad"));
		assertEquals(3, manager.loadProgram("good", "a.vs", "a.fs"));
		assertEquals("[1+2]", programs.toString());
	}
}
