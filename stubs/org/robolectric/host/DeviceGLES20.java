/*
 * Stand-in for the device's OpenGL ES 2.0 shader objects: Robolectric's GLES20 shadow hands out
 * shader and program ids and does nothing else, so every uniform and attribute location is 0. Here,
 * as on a device, glGetUniformLocation and glGetAttribLocation answer a location of 0 or more for a
 * name that a uniform or attribute declaration in the program's attached shader sources gives, and
 * -1 for any other name. The compile and link status read through an IntBuffer succeed, as
 * Robolectric's shadow answers them through an array. Other GL calls still do nothing.
 * Active in every Robolectric run through src/test/resources/robolectric.properties.
 */
package org.robolectric.host;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class DeviceGLES20 extends ShadowGLES20 {

	private static final Map<Integer, String> sources = new ConcurrentHashMap<>();
	private static final Map<Integer, List<Integer>> attached = new ConcurrentHashMap<>();

	@Implementation
	protected static void glShaderSource(int shader, String string) {
		sources.put(shader, string);
	}

	@Implementation
	protected static void glAttachShader(int program, int shader) {
		attached.computeIfAbsent(program, p -> new ArrayList<>()).add(shader);
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		glGetShaderiv(shader, pname, params.array(), params.position());
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		glGetProgramiv(program, pname, params.array(), params.position());
	}

	@Implementation
	protected static int glGetUniformLocation(int program, String name) {
		return location(program, "uniform", name);
	}

	@Implementation
	protected static int glGetAttribLocation(int program, String name) {
		return location(program, "attribute", name);
	}

	/** The place of the name among the program's declarations of that kind, or -1. */
	private static int location(int program, String kind, String name) {
		StringBuilder source = new StringBuilder();
		for (int shader : attached.getOrDefault(program, List.of())) {
			source.append(sources.getOrDefault(shader, "")).append('\n');
		}
		Matcher declaration = Pattern.compile("\\b" + kind + "\\b[^;]*\\b(\\w+)\\s*(?:\\[[^\\]]*\\])?\\s*;").matcher(source);
		// Uniforms and attributes each count from 0 in declaration order across the attached
		// sources, unused names included; a device's driver picks its own locations and answers -1
		// for a declared name that the compiler dropped as unused.
		for (int location = 0; declaration.find(); location++) {
			if (declaration.group(1).equals(name)) {
				return location;
			}
		}
		return -1;
	}
}
