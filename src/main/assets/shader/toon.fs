precision mediump float;

uniform vec4 lightDiffuse;
uniform vec4 lightAmbient;
uniform vec4 lightSpecular;
uniform vec4 materialDiffuse;
uniform vec4 materialAmbient;
uniform vec4 materialSpecular;
uniform float materialShininess;
// texture units 0: texture, 1: sphere, 2: toon
uniform sampler2D texture;
uniform sampler2D sphereTexture;
uniform sampler2D toonTexture;
uniform int useTexture;
uniform int useToonTexture;
// 0: none, 1: multiply (sph), 2: add (spa)
uniform int sphereMode;

varying vec3 vNormal;
varying vec3 vLight;
varying vec3 vEye;
varying vec2 vUv;

void main() {
	vec3 n = normalize(vNormal);
	vec3 l = normalize(vLight);
	vec3 h = normalize(l + normalize(vEye));
	float lambert = dot(n, l);
	vec4 color = vec4(clamp(materialAmbient.rgb * lightAmbient.rgb
			+ materialDiffuse.rgb * lightDiffuse.rgb, 0.0, 1.0), materialDiffuse.a);
	if (useTexture != 0) {
		color *= texture2D(texture, vUv);
	}
	vec2 sphereUv = vec2(n.x, -n.y) * 0.5 + 0.5;
	if (sphereMode == 1) {
		color.rgb *= texture2D(sphereTexture, sphereUv).rgb;
	} else if (sphereMode == 2) {
		color.rgb += texture2D(sphereTexture, sphereUv).rgb;
	}
	// toon: top row lit, bottom row shaded (kept off the edges so wrapping never bleeds in)
	if (useToonTexture != 0) {
		color.rgb *= texture2D(toonTexture, vec2(0.5, clamp(0.5 - lambert * 0.5, 0.02, 0.98))).rgb;
	} else if (lambert < 0.0) {
		color.rgb *= 0.7;
	}
	color.rgb += materialSpecular.rgb * lightSpecular.rgb * pow(max(dot(n, h), 0.0001), materialShininess);
	gl_FragColor = color;
}
