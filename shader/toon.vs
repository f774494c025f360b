// toon: light, eye and normal handed on in eye space
varying vec3 normal;
varying vec3 light;
varying vec3 eye;

void main() {
	vec4 position = gl_ModelViewMatrix * gl_Vertex;
	mat3 rotation = mat3(gl_ModelViewMatrix[0].xyz, gl_ModelViewMatrix[1].xyz, gl_ModelViewMatrix[2].xyz);
	normal = gl_NormalMatrix * gl_Normal;
	// the light position holds the MMD light direction (the way the light travels, model coordinates)
	light = rotation * -gl_LightSource[0].position.xyz;
	eye = -position.xyz;
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_Position = ftransform();
}
