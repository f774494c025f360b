uniform sampler2D texture;

varying vec3 normal;
varying vec3 light;
varying vec3 eye;

void main() {
	vec3 n = normalize(normal);
	vec3 l = normalize(light);
	vec3 h = normalize(l + normalize(eye));
	vec4 color = vec4(clamp(gl_FrontMaterial.ambient.rgb * gl_LightSource[0].ambient.rgb
			+ gl_FrontMaterial.diffuse.rgb * gl_LightSource[0].diffuse.rgb * max(dot(n, l), 0.0), 0.0, 1.0),
			gl_FrontMaterial.diffuse.a);
	color *= texture2D(texture, gl_TexCoord[0].st);
	color.rgb += gl_FrontMaterial.specular.rgb * gl_LightSource[0].specular.rgb
			* pow(max(dot(n, h), 0.0001), gl_FrontMaterial.shininess);
	gl_FragColor = color;
}
