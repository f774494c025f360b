// texture matrix 0 takes the vertex to shadow map coordinates (0..1) seen from the light
varying vec3 position;
varying vec3 normal;
varying vec4 shadow;

void main() {
	position = vec3(gl_ModelViewMatrix * gl_Vertex);
	normal = gl_NormalMatrix * gl_Normal;
	shadow = gl_TextureMatrix[0] * gl_Vertex;
	gl_Position = ftransform();
}
