// black where the depth differs from a neighbour by more than threshold, transparent elsewhere
uniform sampler2D texture;
uniform vec2 texelSize;
uniform float threshold;

float depth(float x, float y) {
	return texture2D(texture, gl_TexCoord[0].st + vec2(x, y) * texelSize).r;
}

void main() {
	float center = depth(0.0, 0.0);
	float difference = max(max(abs(depth(1.0, 0.0) - center), abs(depth(-1.0, 0.0) - center)),
			max(abs(depth(0.0, 1.0) - center), abs(depth(0.0, -1.0) - center)));
	gl_FragColor = vec4(0.0, 0.0, 0.0, difference > threshold ? 1.0 : 0.0);
}
