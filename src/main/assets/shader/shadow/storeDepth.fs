// depth packed into the four 8-bit RGBA channels
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

void main() {
	vec4 depth = fract(gl_FragCoord.z * vec4(1.0, 255.0, 65025.0, 16581375.0));
	gl_FragColor = depth - depth.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);
}
