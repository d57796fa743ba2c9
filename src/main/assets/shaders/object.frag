precision mediump float;

uniform sampler2D u_Texture;
// Light direction in view space.
uniform vec4 u_LightingParameters;
// Ambient, diffuse, specular power (0: no highlight), alpha.
uniform vec4 u_MaterialParameters;

varying vec3 v_ViewPosition;
varying vec3 v_ViewNormal;
varying vec2 v_TexCoord;

void main() {
    vec3 normal = normalize(v_ViewNormal);
    vec3 light = normalize(u_LightingParameters.xyz);
    vec4 color = texture2D(u_Texture, v_TexCoord);

    float diffuse = u_MaterialParameters.y * max(dot(normal, light), 0.0);
    float specular = 0.0;
    if (u_MaterialParameters.z > 0.0) {
        vec3 reflected = reflect(-light, normal);
        specular = pow(max(dot(reflected, normalize(-v_ViewPosition)), 0.0), u_MaterialParameters.z);
    }
    gl_FragColor = vec4(color.rgb * (u_MaterialParameters.x + diffuse) + specular, u_MaterialParameters.w);
}
