// check: normals as colours
varying vec3 normal;

void main() {
	normal = gl_NormalMatrix * gl_Normal;
	gl_Position = ftransform();
}
