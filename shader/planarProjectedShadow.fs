// rgb: shadow colour, a: opacity
uniform vec4 shadowColor;

void main() {
	gl_FragColor = shadowColor;
}
