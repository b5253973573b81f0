precision mediump float;
uniform sampler2D u_Texture;
// 0 draws the textured die, 1 its translucent shadow.
uniform int u_Shadow;
varying vec2 v_TexCoordinate;

void main() {
    if (u_Shadow == 1) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.4);
    } else {
        gl_FragColor = texture2D(u_Texture, v_TexCoordinate);
    }
}
