// black where the gradient passes threshold and peaks along its direction, transparent elsewhere
uniform sampler2D texture;
uniform vec2 texelSize;
uniform float threshold;

vec2 gradient(vec2 p) {
	vec3 w = vec3(0.299, 0.587, 0.114);
	float r = dot(texture2D(texture, p + vec2(texelSize.x, 0.0)).rgb, w);
	float l = dot(texture2D(texture, p - vec2(texelSize.x, 0.0)).rgb, w);
	float u = dot(texture2D(texture, p + vec2(0.0, texelSize.y)).rgb, w);
	float d = dot(texture2D(texture, p - vec2(0.0, texelSize.y)).rgb, w);
	return vec2(r - l, u - d);
}

void main() {
	vec2 p = gl_TexCoord[0].st;
	vec2 g = gradient(p);
	float m = length(g);
	vec2 step = m > 0.0 ? g / m * texelSize : vec2(0.0);
	bool edge = m > threshold && m >= length(gradient(p + step)) && m >= length(gradient(p - step));
	gl_FragColor = vec4(0.0, 0.0, 0.0, edge ? 1.0 : 0.0);
}
