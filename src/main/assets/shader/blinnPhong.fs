precision mediump float;

uniform vec4 lightDiffuse;
uniform vec4 lightAmbient;
uniform vec4 lightSpecular;
uniform vec4 materialDiffuse;
uniform vec4 materialAmbient;
uniform vec4 materialSpecular;
uniform float materialShininess;
uniform sampler2D texture;
uniform int useTexture;

varying vec3 vNormal;
varying vec3 vLight;
varying vec3 vEye;
varying vec2 vUv;

void main() {
	vec3 n = normalize(vNormal);
	vec3 l = normalize(vLight);
	vec3 h = normalize(l + normalize(vEye));
	float diffuse = max(dot(n, l), 0.0);
	vec4 color = vec4(clamp(materialAmbient.rgb * lightAmbient.rgb
			+ materialDiffuse.rgb * lightDiffuse.rgb * diffuse, 0.0, 1.0), materialDiffuse.a);
	if (useTexture != 0) {
		color *= texture2D(texture, vUv);
	}
	color.rgb += materialSpecular.rgb * lightSpecular.rgb * pow(max(dot(n, h), 0.0001), materialShininess);
	gl_FragColor = color;
}
