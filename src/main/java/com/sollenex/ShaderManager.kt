package com.sollenex

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Applies the active shader profile to mpv. The profile is a comma-separated list of file names
 * under files/shaders, where MpvPlayerManager.initialize copies the bundled assets.
 */
object ShaderManager {

    /**
     * Appends each named shader that exists to glsl-shaders; a null or empty profile adds nothing.
     * Callers clear the list first.
     */
    fun applyShaders(context: Context, shaderName: String?) {
        if (shaderName.isNullOrEmpty()) return
        val shadersDir = File(context.filesDir, "shaders")
        for (name in shaderName.split(",")) {
            val file = File(shadersDir, name.trim())
            if (file.isFile) {
                MPVLib.command(arrayOf("change-list", "glsl-shaders", "append", file.absolutePath))
                Log.d("ShaderManager", "Shader applied: ${file.absolutePath}")
            } else {
                Log.w("ShaderManager", "Shader not found: ${file.absolutePath}")
            }
        }
    }
}
