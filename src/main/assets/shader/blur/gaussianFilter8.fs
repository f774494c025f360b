// one direction of the separable Gaussian: the taps at +-distancesN weighted by weightsN
precision mediump float;

uniform sampler2D texture;
uniform float weights0;
uniform float weights1;
uniform float weights2;
uniform float weights3;
uniform float weights4;
uniform float weights5;
uniform float weights6;
uniform float weights7;
uniform vec2 distances0;
uniform vec2 distances1;
uniform vec2 distances2;
uniform vec2 distances3;
uniform vec2 distances4;
uniform vec2 distances5;
uniform vec2 distances6;
uniform vec2 distances7;

varying vec2 texCoord;

void main() {
	vec4 color = vec4(0.0);
	color += (texture2D(texture, texCoord + distances0) + texture2D(texture, texCoord - distances0)) * weights0;
	color += (texture2D(texture, texCoord + distances1) + texture2D(texture, texCoord - distances1)) * weights1;
	color += (texture2D(texture, texCoord + distances2) + texture2D(texture, texCoord - distances2)) * weights2;
	color += (texture2D(texture, texCoord + distances3) + texture2D(texture, texCoord - distances3)) * weights3;
	color += (texture2D(texture, texCoord + distances4) + texture2D(texture, texCoord - distances4)) * weights4;
	color += (texture2D(texture, texCoord + distances5) + texture2D(texture, texCoord - distances5)) * weights5;
	color += (texture2D(texture, texCoord + distances6) + texture2D(texture, texCoord - distances6)) * weights6;
	color += (texture2D(texture, texCoord + distances7) + texture2D(texture, texCoord - distances7)) * weights7;
	gl_FragColor = color;
}
