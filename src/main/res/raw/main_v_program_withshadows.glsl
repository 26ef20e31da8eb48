// Main vertex shader with shadows: model matrix uMVPMatrix, projection x camera uPRJMatrix.
uniform mat4 uMVPMatrix;
uniform mat4 uPRJMatrix;
uniform mat3 uTEXMatrix;
uniform mat4 uShadowProjMatrix;
uniform vec3 uLightPos;
attribute vec4 vPosition;
attribute vec4 vColor;
attribute vec2 vTexCoord;
varying vec4 fColor;
varying vec2 fTexCoord;
varying vec4 fShadowCoord;
varying vec3 fWorld;
varying float fLightSide;
void main() {
    vec4 world = uMVPMatrix * vPosition;
    fWorld = world.xyz;
    fColor = vColor;
    fTexCoord = (uTEXMatrix * vec3(vTexCoord, 1.0)).xy;
    fShadowCoord = uShadowProjMatrix * world;
    fLightSide = clamp(dot(normalize(uLightPos), vec3(0.0, 0.0, 1.0)), 0.0, 1.0);
    gl_Position = uPRJMatrix * world;
}
