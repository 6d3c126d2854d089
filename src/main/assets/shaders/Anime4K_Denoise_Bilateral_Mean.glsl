// Anime4K_Denoise_Bilateral_Mean.glsl: placeholder shipped in place of the real shader; it names the file the settings
// offer and holds no hook, so mpv renders the picture unchanged.
