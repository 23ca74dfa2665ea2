#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_progress;
uniform vec2 u_center;
uniform vec2 u_resolution;

// Pushes the picture outward in a ring around u_center (window pixels) that grows and fades
// as u_progress goes from 0 to 1.
void main() {
	vec2 pos = v_texCoords * u_resolution;
	vec2 dir = pos - u_center;
	float dist = length(dir);
	float radius = u_progress * max(u_resolution.x, u_resolution.y);
	float width = 0.08 * max(u_resolution.x, u_resolution.y);
	float ring = 1.0 - clamp(abs(dist - radius) / width, 0.0, 1.0);
	float amount = ring * (1.0 - u_progress) * 0.03 * u_resolution.y;
	vec2 offset = dist > 0.0 ? dir / dist * amount : vec2(0.0);
	gl_FragColor = v_color * texture2D(u_texture, (pos - offset) / u_resolution);
}
