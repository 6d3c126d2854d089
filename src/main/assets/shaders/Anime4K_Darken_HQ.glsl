// Anime4K_Darken_HQ.glsl: placeholder shipped in place of the real shader; it names the file the settings
// offer and holds no hook, so mpv renders the picture unchanged.
