// toon: light, eye and normal handed on in eye space
attribute vec4 vertex;
attribute vec3 normal;
attribute vec2 uv;

uniform mat4 modelViewMatrix;
uniform mat4 modelViewProjectionMatrix;
uniform mat3 normalMatrix;
// MMD light direction (the way the light travels, model coordinates); DefaultShader sends x negated
uniform vec4 lightPosition;

varying vec3 vNormal;
varying vec3 vLight;
varying vec3 vEye;
varying vec2 vUv;

void main() {
	vec4 position = modelViewMatrix * vertex;
	mat3 rotation = mat3(modelViewMatrix[0].xyz, modelViewMatrix[1].xyz, modelViewMatrix[2].xyz);
	vNormal = normalMatrix * normal;
	// towards the light = -direction (x un-negated)
	vLight = rotation * vec3(lightPosition.x, -lightPosition.y, -lightPosition.z);
	vEye = -position.xyz;
	vUv = uv;
	gl_Position = modelViewProjectionMatrix * vertex;
}
