// full-screen rectangle (-1..1); sample coordinates worked out per vertex
attribute vec4 vertex;

uniform mat4 textureMatrix;
uniform vec2 distances0;
uniform vec2 distances1;

varying vec2 texCoord0;
varying vec2 texCoord1;
varying vec2 texCoord2;
varying vec2 texCoord3;

void main() {
	vec2 center = (textureMatrix * vertex).xy;
	texCoord0 = center + distances0;
	texCoord1 = center - distances0;
	texCoord2 = center + distances1;
	texCoord3 = center - distances1;
	gl_Position = vertex;
}
