// shadow texture blurred over a radius of size pixels (mean of 7x7 taps)
uniform sampler2D texture;
uniform vec2 texelSize;
uniform int size;

void main() {
	vec2 step = float(size) / 3.0 * texelSize;
	vec4 sum = vec4(0.0);
	for (int y = -3; y <= 3; y++) {
		for (int x = -3; x <= 3; x++) {
			sum += texture2D(texture, gl_TexCoord[0].st + vec2(float(x), float(y)) * step);
		}
	}
	gl_FragColor = sum / 49.0;
}
