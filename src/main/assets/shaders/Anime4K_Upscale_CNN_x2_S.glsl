// Anime4K_Upscale_CNN_x2_S.glsl: placeholder shipped in place of the real shader; it names the file the settings
// offer and holds no hook, so mpv renders the picture unchanged.
