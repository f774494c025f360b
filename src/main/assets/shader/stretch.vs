// edge: back faces pushed out along the normal, edgeWidth as a fraction of the half screen width
attribute vec4 vertex;
attribute vec3 normal;

uniform mat4 modelViewMatrix;
uniform mat4 projectionMatrix;
uniform mat3 normalMatrix;
uniform float edgeWidth;

void main() {
	vec4 position = modelViewMatrix * vertex;
	position.xyz += normalize(normalMatrix * normal) * edgeWidth * (projectionMatrix * position).w;
	gl_Position = projectionMatrix * position;
}
