// Vertex shader without shadows, for the HUD and forms.
uniform mat4 uMVPMatrix;
uniform mat4 uPRJMatrix;
uniform mat3 uTEXMatrix;
attribute vec4 vPosition;
attribute vec4 vColor;
attribute vec2 vTexCoord;
varying vec4 fColor;
varying vec2 fTexCoord;
void main() {
    fColor = vColor;
    fTexCoord = (uTEXMatrix * vec3(vTexCoord, 1.0)).xy;
    gl_Position = uPRJMatrix * uMVPMatrix * vPosition;
}
