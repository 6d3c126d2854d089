/*
 * Declares the operations a player engine offers its callers: setup, loading media at a start
 * position, transport control and position queries, callbacks for playback state, video size and
 * info requests, and teardown. DefaultImpls carries a static helper that loads a file starting at
 * position 0 by calling the interface's own loadFile.
 */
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
    void loadFile(long position, String url, String title);

    void pause();
    void logPlayingChanges();
    void stop();
    void seekTo(long positionMs);
    void setUseController(boolean useController);
    boolean isPlaying();
    long getCurrentPosition();
    long getDuration();

    /**
     * 注册播放事件回调
     */
    void setOnPlaybackState(Function2<? super Integer, ? super String, Unit> listener);
    void setOnVideoSize(Function2<? super Integer, ? super Integer, Unit> listener);

    void setOnInfoRequested(Function0<Unit> listener);
    Function0<Unit> getOnInfoRequested();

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
     * 切换到下一个画面比例模式，返回其名称
     */
    String cycleModeLabel();

    final class DefaultImpls {
        public static void loadFile(BasePlayerManager manager, String url, String title) {
            manager.loadFile(0, url, title);
        }
    }
}
