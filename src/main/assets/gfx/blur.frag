#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_resolution;
uniform float u_strength;
uniform vec2 u_dir;

// Averages nine samples along u_dir, spread over u_strength pixels on each side.
void main() {
	vec2 step = u_dir * (u_strength / 4.0) / u_resolution;
	vec4 sum = texture2D(u_texture, v_texCoords) * 0.2;
	sum += texture2D(u_texture, v_texCoords + step) * 0.15;
	sum += texture2D(u_texture, v_texCoords - step) * 0.15;
	sum += texture2D(u_texture, v_texCoords + step * 2.0) * 0.12;
	sum += texture2D(u_texture, v_texCoords - step * 2.0) * 0.12;
	sum += texture2D(u_texture, v_texCoords + step * 3.0) * 0.09;
	sum += texture2D(u_texture, v_texCoords - step * 3.0) * 0.09;
	sum += texture2D(u_texture, v_texCoords + step * 4.0) * 0.04;
	sum += texture2D(u_texture, v_texCoords - step * 4.0) * 0.04;
	gl_FragColor = v_color * sum;
}
