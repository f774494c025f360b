precision mediump float;

uniform vec4 edgeColor;

void main() {
	gl_FragColor = edgeColor;
}
