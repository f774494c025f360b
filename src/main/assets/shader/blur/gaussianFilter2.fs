// one direction of the separable Gaussian: the taps at +-distancesN weighted by weightsN
precision mediump float;

uniform sampler2D texture;
uniform float weights0;
uniform float weights1;

varying vec2 texCoord0;
varying vec2 texCoord1;
varying vec2 texCoord2;
varying vec2 texCoord3;

void main() {
	vec4 color = vec4(0.0);
	color += (texture2D(texture, texCoord0) + texture2D(texture, texCoord1)) * weights0;
	color += (texture2D(texture, texCoord2) + texture2D(texture, texCoord3)) * weights1;
	gl_FragColor = color;
}
