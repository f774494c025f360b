// shadow flattened onto the floor (y = 0)
attribute vec4 vertex;

uniform mat4 modelViewProjectionMatrix;
uniform mat4 shadowMatrix;

void main() {
	gl_Position = modelViewProjectionMatrix * (shadowMatrix * vertex);
}
