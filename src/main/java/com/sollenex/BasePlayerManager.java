package com.sollenex;

/**
 * 播放器引擎统一接口。
 */
public interface BasePlayerManager {

    /**
     * 初始化播放引擎。
     */
    void initialize();

    /**
     * 加载媒体文件。
     */
    void loadFile(long position, String url, String userAgent);

    void pause();
    void play();
    void stop();
    void seekTo(long positionMs);
    void setPaused(boolean paused);
    boolean isPlaying();
    long getCurrentPosition();
    long getDuration();

    /**
     * 注册播放事件回调
     */
    void addEventListener(u2.p_2 listener);
    void removeEventListener(u2.p_2 listener);

    void setOnMpvReady(u2.a_2 listener);
    u2.a_2 getOnMpvReady();

    /**
     * 释放播放器资源
     */
    void release();

    void reset();

    /**
     * 获取当前底层播放器实例。
     */
    Object getPlayerHandle();

    /**
     * 获取当前播放文件路径
     */
    String getCurrentFile();

    final class DefaultImpls {
        /**
         * Variant without a position; it always starts loading at position 0.
         */
        public static void loadFile(BasePlayerManager manager, String url, String userAgent) {
            manager.loadFile(0, url, userAgent);
        }
    }
}
