// shadow texture blurred over a radius of size pixels (mean of 7x7 taps, times weight0)
precision mediump float;

uniform sampler2D texture;
uniform int textureWidth;
uniform int textureHeight;
uniform float weight0;
uniform int size;

varying vec2 texCoord;

void main() {
	vec2 step = float(size) / 3.0 / vec2(float(textureWidth), float(textureHeight));
	vec4 sum = vec4(0.0);
	for (int y = -3; y <= 3; y++) {
		for (int x = -3; x <= 3; x++) {
			sum += texture2D(texture, texCoord + vec2(float(x), float(y)) * step);
		}
	}
	gl_FragColor = sum * (weight0 / 49.0);
}
