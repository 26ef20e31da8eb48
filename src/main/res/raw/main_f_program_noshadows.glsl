// Fragment shader without shadows: texture (or vertex colour) x dayLight, lamps added.
precision mediump float;
uniform sampler2D uTexture;
uniform int hasColor;
uniform vec4 dayLight;
uniform vec3 lights[8];
uniform int lightCount;
varying vec4 fColor;
varying vec2 fTexCoord;
void main() {
    vec4 c = texture2D(uTexture, fTexCoord);
    if (hasColor == 1)
        c = c * fColor;
    gl_FragColor = c * dayLight;
}
