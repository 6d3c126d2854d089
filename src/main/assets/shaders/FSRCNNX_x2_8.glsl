// FSRCNNX_x2_8.glsl: placeholder shipped in place of the real shader; it names the file the settings
// offer and holds no hook, so mpv renders the picture unchanged.
