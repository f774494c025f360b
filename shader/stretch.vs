// edge: back faces pushed out along the normal, edgeWidth as a fraction of the half screen width
uniform float edgeWidth;

void main() {
	vec4 position = gl_ModelViewMatrix * gl_Vertex;
	position.xyz += normalize(gl_NormalMatrix * gl_Normal) * edgeWidth * (gl_ProjectionMatrix * position).w;
	gl_Position = gl_ProjectionMatrix * position;
}
