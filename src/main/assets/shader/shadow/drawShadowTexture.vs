// full-screen rectangle (-1..1) textured through textureMatrix
attribute vec4 vertex;

uniform mat4 textureMatrix;

varying vec2 texCoord;

void main() {
	texCoord = (textureMatrix * vertex).xy;
	gl_Position = vertex;
}
