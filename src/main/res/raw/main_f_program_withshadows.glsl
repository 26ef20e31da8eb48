// Main fragment shader with shadows: texture (or vertex colour) x dayLight, shadow map and lamps.
precision mediump float;
uniform sampler2D uTexture;
uniform sampler2D uShadowTexture;
uniform int hasColor;
uniform vec4 dayLight;
uniform vec3 lights[8];
uniform int lightCount;
uniform float uxPixelOffset;
uniform float uyPixelOffset;
varying vec4 fColor;
varying vec2 fTexCoord;
varying vec4 fShadowCoord;
varying vec3 fWorld;
varying float fLightSide;
void main() {
    vec4 c = texture2D(uTexture, fTexCoord);
    if (hasColor == 1)
        c = c * fColor;
    float shade = 1.0;
    vec3 s = fShadowCoord.xyz / fShadowCoord.w * 0.5 + 0.5;
    if (s.x > 0.0 && s.x < 1.0 && s.y > 0.0 && s.y < 1.0) {
        float lit = 0.0;
        for (int i = -1; i <= 1; i += 2) {
            float d = texture2D(uShadowTexture, s.xy + vec2(float(i) * uxPixelOffset, float(i) * uyPixelOffset)).r;
            lit += (s.z - 0.005 > d) ? 0.0 : 0.5;
        }
        shade = 0.6 + 0.4 * lit;
    }
    vec3 light = dayLight.rgb * shade;
    for (int i = 0; i < 8; i++) {
        if (i < lightCount)
            light += vec3(0.9, 0.8, 0.5) * clamp(1.0 - distance(fWorld, lights[i]) / 0.6, 0.0, 1.0);
    }
    gl_FragColor = vec4(c.rgb * min(light, vec3(1.5)), c.a * dayLight.a);
}
