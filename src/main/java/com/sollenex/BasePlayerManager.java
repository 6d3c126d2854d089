package com.sollenex;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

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
    void addEventListener(Function2<? super Integer, ? super String, Unit> listener);
    void removeEventListener(Function2<? super Integer, ? super Integer, Unit> listener);

    void setOnMpvReady(Function0<Unit> listener);
    Function0<Unit> getOnMpvReady();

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
