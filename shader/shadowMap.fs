// ambient only where the shadow map (depth texture in compare mode) hides the light
uniform sampler2DShadow shadowMap;

varying vec3 position;
varying vec3 normal;
varying vec4 shadow;

void main() {
	vec3 n = normalize(normal);
	vec3 l = normalize(gl_LightSource[0].position.xyz - position * gl_LightSource[0].position.w);
	vec3 h = normalize(l - normalize(position));
	float lit = shadow2DProj(shadowMap, shadow).r;
	vec4 color = gl_FrontLightProduct[0].ambient
			+ lit * (gl_FrontLightProduct[0].diffuse * max(dot(n, l), 0.0)
			+ gl_FrontLightProduct[0].specular * pow(max(dot(n, h), 0.0001), gl_FrontMaterial.shininess));
	gl_FragColor = vec4(color.rgb, gl_FrontMaterial.diffuse.a);
}
