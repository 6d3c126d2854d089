/*
 * Shows mpv video output in a TextureView through a dedicated render thread that owns both an EGL
 * context on the view's SurfaceTexture and the mpv instance with its render context. The listener
 * callbacks record the surface size in static fields and start or stop that thread. The thread
 * applies pending options, initializes mpv, builds an offscreen framebuffer, posts a ready task to
 * the UI thread, then draws one frame each time renderRequested is set. Each frame mpv renders
 * into the framebuffer texture, which is drawn as a full-screen quad onto the window surface and
 * swapped; all GL and mpv teardown runs in the thread's finally block, on the thread that created
 * them.
 */
package com.sollenex;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;

public class BaseMPVView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "BaseMPVView";

    /**
     * Last size reported by the listener callbacks; written on the UI thread and read by the
     * render thread, hence volatile. Being static, the value is shared by every instance of the
     * view.
     */
    private static volatile int surfaceWidth = 0;
    private static volatile int surfaceHeight = 0;
    /**
     * Cleared to null in onDetachedFromWindow; this class never assigns it otherwise.
     */
    public static BaseMPVView instance = null;

    /**
     * Held for other code through getOnMpvReady and setOnMpvReady; nothing in this class invokes
     * it.
     */
    private kotlin.jvm.functions.Function0<kotlin.Unit> onMpvReady;
    /**
     * Applied between MPVLib.create and MPVLib.init on the render thread, then set to null, so a
     * thread started for a recreated surface applies none unless new options are set first.
     */
    public MPVView.Option[] pendingOptions;

    /**
     * True while an mpv render context exists; a new render thread that finds it set destroys the
     * previous mpv instance first, and the render loop and cleanup both check it.
     */
    private boolean renderContextReady = false;
    public boolean initFlag;

    // EGL 成员变量
    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    private EGLContext eglContext;

    // OpenGL 资源（必须在同一个线程中访问）
    private int programId;
    private int textureUniformLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int textureId;
    private int fboId;
    /**
     * Size the framebuffer texture was allocated with, or 0 when none exists; the render loop
     * compares these against the current surface size each frame.
     */
    private int fboWidth;
    private int fboHeight;
    /**
     * Direct buffers in native byte order, since glVertexAttribPointer with a client-side Buffer
     * reads the memory directly rather than through the Java heap.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    // 置为 true 时渲染线程绘制一帧
    public volatile boolean renderRequested;

    public BaseMPVView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDetachedFromWindow() {
        Log.d(TAG, "Detached from window");
        instance = null;
        // Clearing running ends the loop, the interrupt cuts short the 2 ms sleep, and the bounded
        // join gives the thread's finally block time to destroy mpv and EGL.
        if (renderThread != null && renderThread.isAlive()) {
            renderThread.running = false;
            renderThread.interrupt();
            try {
                renderThread.join(3000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Timeout waiting for render thread");
            }
        }
        renderThread = null;
        super.onDetachedFromWindow();
    }

    /**
     * Replaced each time a SurfaceTexture becomes available and set to null when the surface is
     * destroyed or the view is detached.
     */
    private RenderThread renderThread;

    @Override
    public final void onSurfaceTextureAvailable(
            SurfaceTexture surface, int width, int height) {
        // Stored before the thread starts so that the first createFramebuffer call on the render
        // thread can size the FBO from them.
        surfaceWidth = width;
        surfaceHeight = height;
        Log.d(TAG, "SurfaceTexture available: " + width + "x" + height);

        // 如果已有渲染线程，先停止
        if (renderThread != null) {
            // The old thread is asked to stop and joined first, so its finally block destroys mpv
            // and EGL before the new thread creates them; the wait is capped at 2 s.
            renderThread.running = false;
            try {
                renderThread.join(2000);
            } catch (InterruptedException e) {
                // 中断异常原样向上抛出
                throw rethrow(e);
            }
        }

        // The new thread receives the SurfaceTexture and performs all EGL and mpv setup itself;
        // nothing GL-related happens on the UI thread.
        renderThread = new RenderThread(surface);
        renderThread.start();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "SurfaceTexture destroyed");

        if (renderThread != null) {
            renderThread.running = false;
            renderThread.interrupt();
            try {
                renderThread.join(3000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Timeout waiting for render thread");
            }
        }
        renderThread = null;
        // Returning true lets TextureView release the SurfaceTexture right away, which is why the
        // render thread is stopped and its EGL surface torn down before returning.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // 不需要处理
    }

    @Override
    public final void onSurfaceTextureSizeChanged(
            SurfaceTexture surface, int width, int height) {
        // Only the fields change here; on its next frame the render loop sees that they differ
        // from fboWidth and fboHeight and rebuilds the framebuffer.
        surfaceWidth = width;
        surfaceHeight = height;
        Log.d(TAG, "SurfaceTexture size changed: " + width + "x" + height);
        // 尺寸变化交给渲染线程的 while 循环去处理
    }

    /**
     * Full-screen quad in clip space, ordered for GL_TRIANGLE_STRIP so that vertices 0-1-2 and
     * 1-2-3 form its two triangles.
     */
    private static final float[] positionVertices = {
            -1f, -1f,   // 左下
            1f, -1f,   // 右下
            -1f,  1f,  // 左上
            1f,  1f   // 右上
    };

    /**
     * Paired by index with positionVertices: clip (-1,-1) samples texel (0,0) and clip (1,1)
     * samples (1,1), mapping the whole FBO texture onto the quad without a flip.
     */
    private static final float[] texCoordVertices = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
    };

    // ==================== 渲染线程 ====================

    public final class RenderThread extends Thread {
        /**
         * Id handed to BackgroundTask when mpv and the first framebuffer are ready.
         */
        public static final int MPV_READY_TASK = 0;

        private final SurfaceTexture surfaceTexture;
        /**
         * Cleared from the UI thread; volatile so the loop sees the change on its next pass.
         */
        private volatile boolean running = true;

        public RenderThread(SurfaceTexture texture) {
            super("BaseMPVView-Render");
            this.surfaceTexture = texture;
        }

        @Override
        public final void run() {
        try {
            // ---- EGL 初始化（GL+mpv 同线程） ----
            if (!initEgl(surfaceTexture)) {
                Log.e(TAG, "EGL initialization failed");
                return;
            }

            // ---- mpv 初始化（同一 GL 线程） ----
            if (renderContextReady) {
                // Surface 重建：先销毁旧的 mpv 实例
                Log.w(TAG, "Surface recreated, rebuilding mpv");

                // Errors from destroying the old instance are ignored so the new one can still be
                // created.
                try {
                    is.xyz.mpv.MPVLib.destroy();
                } catch (Exception ignored) {
                }
                renderContextReady = false;
            }

            // mpv is created, then given the pending options, then initialized, so those options
            // are in effect before init.
            is.xyz.mpv.MPVLib.create();

            // 应用预设选项
            MPVView.Option[] opts = getPendingOptions();
            if (opts != null) {
                // A failing option is logged and skipped, so one bad key does not keep the others
                // from being set.
                for (MPVView.Option opt : opts) {
                    try {
                        MPVLib.setOption(opt.key, opt.value);
                        Log.d(TAG, "Option (pre-init): " + opt.key + " = " + opt.value);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to set option: " + opt.key, e);
                    }
                }
            }
            setPendingOptions(null);
            is.xyz.mpv.MPVLib.init(getContext());

            Log.d(TAG, "mpv initialized");

            // 创建 RenderContext 在同一渲染线程上
            is.xyz.mpv.MPVLib.createRenderContext();
            // From here on the cleanup in finally will destroy the render context before the mpv
            // instance.
            renderContextReady = true;
            Log.d(TAG, "mpv render context created");

            // 创建 FBO/纹理
            createFramebuffer(surfaceWidth, surfaceHeight);

            // 投递到主线程执行
            post(new BackgroundTask(MPV_READY_TASK, BaseMPVView.this));

            // ---- 渲染循环 ----
            long frameCount = 0;
            // Each pass either serves one request or sleeps 2 ms; swapBuffers runs for every
            // request, even when the frame is skipped because no framebuffer exists.
            while (running) {
                if (renderRequested) {
                    renderRequested = false;

                    // fboId stays 0 when createFramebuffer was called with a zero or negative
                    // size; in that case mpv is not asked to render.
                    if (renderContextReady && fboId != 0) {
                        // The framebuffer is rebuilt whenever the surface size has changed, before
                        // mpv renders into it, so mpv's size and the FBO size stay equal. The size
                        // is read once, since the UI thread may change it meanwhile.
                        int width = surfaceWidth, height = surfaceHeight;
                        // Example: rotating from 1080x1920 to 1920x1080 makes fboWidth differ, so
                        // the old texture and FBO are deleted and a 1920x1080 pair is allocated
                        // before mpv draws.
                        if (fboWidth != width ||
                                fboHeight != height) {
                            destroyFramebuffer();
                            createFramebuffer(width, height);
                        }

                        // 渲染 mpv 内容到 FBO
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
                        // mpv draws into the bound FBO at the same size it was just allocated
                        // with.
                        is.xyz.mpv.MPVLib.render(fboId, width, height);

                        frameCount++;
                        // Only the first three frames are logged, which confirms rendering started
                        // without flooding the log.
                        if (frameCount <= 3) {
                            Log.d(TAG, "rendered frame #" + frameCount +
                                    ": " + surfaceWidth + "x" + surfaceHeight +
                                    ", fbo=" + fboId);
                        }

                        // 绘制 FBO 纹理到 SurfaceTexture
                        drawFrame();
                        GLES20.glFlush();
                    }
                    swapBuffers();
                } else {
                    // 休眠，避免空转
                    try {
                        // The 2 ms poll bounds both how long a new request waits and how soon
                        // running=false is noticed.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop at once; the finally block still runs the
                        // full cleanup.
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Interrupts are logged at debug level and all other exceptions as errors; either way
            // finally does the cleanup.
            if (e instanceof InterruptedException) {
                Log.d(TAG, "Render thread interrupted");
            } else {
                Log.e(TAG, "Render thread error", e);
            }
        } finally {
            Log.d(TAG, "Render thread cleaning up");

            // 在渲染线程上销毁 RenderContext
            try {
                // The render context is destroyed before the mpv instance, and both before
                // destroyFramebuffer and releaseEgl, while the EGL context is still current on
                // this thread.
                if (renderContextReady) {
                    is.xyz.mpv.MPVLib.destroyRenderContext();
                    renderContextReady = false;
                }
                // 同时销毁 mpv 实例，释放所有底层资源
                is.xyz.mpv.MPVLib.destroy();
            } catch (Exception e) {
                Log.e(TAG, "Error destroying mpv on render thread", e);
            }

            destroyFramebuffer();
            releaseEgl();
            Log.d(TAG, "Render thread exited");
        }
    }
    }

    // ==================== EGL 初始化/释放 ====================

    private boolean initEgl(SurfaceTexture surfaceTexture) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (Objects.equals(eglDisplay, EGL14.EGL_NO_DISPLAY)) {
            Log.e(TAG, "eglGetDisplay failed");
            return false;
        }

        // eglInitialize writes the major version to index 0 and the minor to index 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "eglInitialize failed");
            return false;
        }

        // RGBA8888 窗口 config，不需要深度缓冲
        int[] configAttribs = new int[]{
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_NONE
        };

        // At most one config is requested; numConfigs of 0 means nothing matched the attributes.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0,
                configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0) {
            Log.e(TAG, "eglChooseConfig failed");
            releaseEgl();
            return false;
        }

        int[] surfaceAttribs = new int[]{EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(
                eglDisplay, configs[0], surfaceTexture,
                surfaceAttribs, 0);
        if (eglSurface == null || Objects.equals(eglSurface, EGL14.EGL_NO_SURFACE)) {
            Log.e(TAG, "eglCreateWindowSurface failed");
            releaseEgl();
            return false;
        }

        // The ES API is bound before eglCreateContext so that the context created is an OpenGL ES
        // one.
        EGL14.eglBindAPI(EGL14.EGL_OPENGL_ES_API);

        int[] contextAttribs = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(
                eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        if (eglContext == null || Objects.equals(eglContext, EGL14.EGL_NO_CONTEXT)) {
            // ES 2.0 上下文创建失败时回退到 ES 1.x
            Log.w(TAG, "ES 2.0 context creation failed, trying ES 1.x");
            eglContext = EGL14.eglCreateContext(
                    eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    null, 0);
        }
        if (eglContext == null || Objects.equals(eglContext, EGL14.EGL_NO_CONTEXT)) {
            Log.e(TAG, "eglCreateContext failed");
            releaseEgl();
            return false;
        }

        // This binds the context to the render thread; every later GL call, including those mpv
        // makes, depends on it.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log.e(TAG, "eglMakeCurrent failed");
            releaseEgl();
            return false;
        }

        String eglVendor = EGL14.eglQueryString(eglDisplay, EGL14.EGL_VENDOR);
        String glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
        String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
        // glGetError is read only for the log line; reading it also clears the pending error flag.
        int glError = GLES20.glGetError();
        Log.d(TAG, "EGL initialized: eglVendor=" + eglVendor +
                ", glRenderer=" + glRenderer +
                ", glVersion=" + glVersion +
                ", glError=" + glError);
        return true;
    }

    private void swapBuffers() {
        if (eglDisplay != null && eglSurface != null) {
            // A failed swap is logged and the render loop carries on with the next request.
            if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                int err = EGL14.eglGetError();
                if (err != EGL14.EGL_SUCCESS) {
                    Log.e(TAG, "eglSwapBuffers failed: EGL error=0x" +
                            Integer.toString(err, 16));
                }
            }
        }
    }

    private void releaseEgl() {
        if (eglDisplay != null) {
            try {
                // The context and surface are unbound from the thread first so that destroying
                // them takes effect.
                EGL14.eglMakeCurrent(eglDisplay,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (eglSurface != null) {
                    EGL14.eglDestroySurface(eglDisplay, eglSurface);
                }
                if (eglContext != null) {
                    EGL14.eglDestroyContext(eglDisplay, eglContext);
                }
                EGL14.eglTerminate(eglDisplay);
            } catch (Exception e) {
                Log.w(TAG, "EGL cleanup warning", e);
            }
        }
        // With the handles nulled, swapBuffers does nothing and a second releaseEgl call skips all
        // EGL work.
        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
        // The program belonged to the destroyed context; the next context links its own.
        programId = 0;
    }

    // ==================== FBO/纹理管理 ====================

    private void createFramebuffer(int width, int height) {
        // With a zero or negative size, fboId and textureId are left untouched, so after a
        // destroyFramebuffer they stay 0.
        if (width <= 0 || height <= 0) return;

        fboWidth = width;
        fboHeight = height;

        // Texture storage is allocated with no data at exactly the target size, with linear
        // filtering and no mipmaps, since it is drawn 1:1 onto the surface.
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        fboId = fbo[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        // An incomplete framebuffer is logged, and its id is still kept in fboId.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "FBO incomplete: status=0x" + Integer.toString(status, 16));
        }

        // Unbinding returns drawing to the window surface until the render loop binds the FBO
        // again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // 初始化着色器（每个 EGL 上下文仅首次）
        if (programId == 0) {
            String vertexShader =
                    "\n" +
                    "            attribute vec4 aPosition;\n" +
                    "            attribute vec2 aTexCoord;\n" +
                    "            varying vec2 vTexCoord;\n" +
                    "            void main() {\n" +
                    "                gl_Position = aPosition;\n" +
                    "                vTexCoord = aTexCoord;\n" +
                    "            }\n" +
                    "        ";
            String fragmentShader =
                    "\n" +
                    "            precision mediump float;\n" +
                    "            varying vec2 vTexCoord;\n" +
                    "            uniform sampler2D uTexture;\n" +
                    "            void main() {\n" +
                    "                gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
                    "            }\n" +
                    "        ";

            int vShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            int fShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(programId, vShader);
            GLES20.glAttachShader(programId, fShader);
            GLES20.glLinkProgram(programId);

            // Locations are looked up by the names declared in the shader sources above.
            positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
            texCoordLocation = GLES20.glGetAttribLocation(programId, "aTexCoord");
            textureUniformLocation = GLES20.glGetUniformLocation(programId, "uTexture");
        }

        // 顶点缓冲区
        vertexBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // 32 bytes hold 8 floats of 4 bytes, four 2-component vertices; position(0) rewinds after
        // put so GL reads from the first vertex.
        vertexBuffer.put(positionVertices).position(0);

        // 纹理坐标缓冲区
        texCoordBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Same layout as the vertex buffer: four (s, t) pairs, rewound to the start.
        texCoordBuffer.put(texCoordVertices).position(0);

        Log.d(TAG, "FBO created: " + width + "x" + height +
                ", fboId=" + fboId + ", texture=" + textureId);
    }

    private void drawFrame() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // The viewport uses the FBO size, which the render loop has just matched to the surface
        // size.
        GLES20.glViewport(0, 0, fboWidth, fboHeight);

        // 清除为黑色背景
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // 禁用 blend 和 depth test
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glUseProgram(programId);

        // 绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, the unit made active just above.
        GLES20.glUniform1i(textureUniformLocation, 0);

        // 顶点坐标
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT,
                false, 0, vertexBuffer);

        // 纹理坐标
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT,
                false, 0, texCoordBuffer);

        // Four vertices drawn as a strip give the two triangles covering the whole surface.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attributes, texture and program are unbound so that no state from the blit stays bound
        // when mpv next renders in this context.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    private void destroyFramebuffer() {
        // Zero ids are skipped, so a repeated call or a call before any create does nothing more
        // than reset the sizes; the zero sizes force the next size check to rebuild.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (fboId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
            fboId = 0;
        }
        fboWidth = 0;
        fboHeight = 0;
    }

    private static int compileShader(int type, String source) {
        // Compiles the source as the given shader type and returns its handle; on a failed compile
        // the info log is written to the error log and the shader is deleted.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader compile error: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
        }
        return shader;
    }

    public final kotlin.jvm.functions.Function0<kotlin.Unit> getOnMpvReady() {
        return this.onMpvReady;
    }

    public final void setOnMpvReady(kotlin.jvm.functions.Function0<kotlin.Unit> onMpvReady) {
        this.onMpvReady = onMpvReady;
    }

    public final MPVView.Option[] getPendingOptions() {
        return this.pendingOptions;
    }

    public final void setPendingOptions(MPVView.Option[] pendingOptions) {
        this.pendingOptions = pendingOptions;
    }

    // 不经受检异常声明直接抛出任意异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception is thrown
        // unchanged without being declared; the return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }

    public static final class Companion {
    }
}
