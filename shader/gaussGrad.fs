// luminance gradient magnitude (Gaussian-smoothed derivative, i.e. Sobel) as grey
uniform sampler2D texture;
uniform vec2 texelSize;

float luminance(float x, float y) {
	return dot(texture2D(texture, gl_TexCoord[0].st + vec2(x, y) * texelSize).rgb, vec3(0.299, 0.587, 0.114));
}

void main() {
	float gx = luminance(1.0, -1.0) + 2.0 * luminance(1.0, 0.0) + luminance(1.0, 1.0)
			- luminance(-1.0, -1.0) - 2.0 * luminance(-1.0, 0.0) - luminance(-1.0, 1.0);
	float gy = luminance(-1.0, 1.0) + 2.0 * luminance(0.0, 1.0) + luminance(1.0, 1.0)
			- luminance(-1.0, -1.0) - 2.0 * luminance(0.0, -1.0) - luminance(1.0, -1.0);
	gl_FragColor = vec4(vec3(length(vec2(gx, gy)) * 0.25), 1.0);
}
