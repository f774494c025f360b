// texture units 0: texture, 1: toon
uniform sampler2D texture;
uniform sampler2D toonTexture;
uniform int isDrawToonTexture;

varying vec3 normal;
varying vec3 light;
varying vec3 eye;

void main() {
	vec3 n = normalize(normal);
	vec3 l = normalize(light);
	vec3 h = normalize(l + normalize(eye));
	float lambert = dot(n, l);
	vec4 color = vec4(clamp(gl_FrontMaterial.ambient.rgb * gl_LightSource[0].ambient.rgb
			+ gl_FrontMaterial.diffuse.rgb * gl_LightSource[0].diffuse.rgb, 0.0, 1.0), gl_FrontMaterial.diffuse.a);
	color *= texture2D(texture, gl_TexCoord[0].st);
	// toon: top row lit, bottom row shaded (kept off the edges so wrapping never bleeds in)
	if (isDrawToonTexture != 0) {
		color.rgb *= texture2D(toonTexture, vec2(0.5, clamp(0.5 - lambert * 0.5, 0.02, 0.98))).rgb;
	}
	color.rgb += gl_FrontMaterial.specular.rgb * gl_LightSource[0].specular.rgb
			* pow(max(dot(n, h), 0.0001), gl_FrontMaterial.shininess);
	gl_FragColor = color;
}
