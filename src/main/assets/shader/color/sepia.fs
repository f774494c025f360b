precision mediump float;

uniform sampler2D texture;

varying vec2 texCoord;

void main() {
	vec4 color = texture2D(texture, texCoord);
	float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));
	gl_FragColor = vec4(min(gray * vec3(1.07, 0.74, 0.43), 1.0), color.a);
}
