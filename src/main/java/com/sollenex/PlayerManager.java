/*
 * Wraps a Media3 ExoPlayer bound to a PlayerView and exposes its controls through
 * BasePlayerManager, so initialize must run first or every player call finds no player and does
 * nothing. initialize builds the player and wires two optional view buttons. It adds an on-disk
 * cache only when the stored speed_boost setting and a sponsor check both pass. With that cache
 * on, loadFile releases the player and cache, empties the cache directory and builds a fresh
 * player, announced through onPlayerReady, whenever the URL changes or reset has released the
 * cache. Each player gets a PlayerEventForwarder listener that holds this manager. The nested
 * Companion opens a video URL in an external app chosen in settings, with a two-second debounce.
 */
package com.sollenex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.io.File;
import java.util.List;

public final class PlayerManager implements BasePlayerManager {
    // Resize modes paired with their display names
    public static final List aspectModes = CollectionsKt.listOf(new Pair[] {new Pair(Integer.valueOf(AspectRatioFrameLayout.RESIZE_MODE_FIT), "适应"), new Pair(Integer.valueOf(AspectRatioFrameLayout.RESIZE_MODE_FILL), "填充"), new Pair(Integer.valueOf(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH), "16:9"), new Pair(Integer.valueOf(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT), "4:3"), new Pair(Integer.valueOf(AspectRatioFrameLayout.RESIZE_MODE_ZOOM), "裁剪")});
    /**
     * Shared by every instance through the static field. Companion.launchExternalPlayer sets it
     * before trying to launch, so a failed attempt also starts the 2000 ms window.
     */
    public static long lastLaunchTime;
    public final Context context;
    /**
     * stop() invokes it with false, and logPlayingChanges replaces it with
     * PlayingStateLogger.INSTANCE.
     */
    public Function1<? super Boolean, Unit> onPlayingChanged;
    public Function2<? super Integer, ? super Integer, Unit> onVideoSize;
    public Function2<? super Integer, ? super String, Unit> onPlaybackState;
    /**
     * Called with the new ExoPlayer each time loadFile replaces the player, so anyone holding the
     * old handle from getPlayerHandle can switch to the new one.
     */
    public Function1<? super ExoPlayer, Unit> onPlayerReady;
    public Function0<Unit> infoRequestedCallback;
    public String title;
    public final PlayerView playerView;
    public ExoPlayer player;
    public SimpleCache cache;
    /**
     * Holds the last URL passed to loadFile and is null before the first load and after reset.
     * loadFile compares it with the next URL to decide whether the cached player is kept.
     */
    public String currentUrl;
    /**
     * Fixed in initialize. When false, no cache is created, and loadFile, release and reset skip
     * all cache handling.
     */
    public boolean speedBoostEnabled;
    /**
     * Index into aspectModes of the current resize mode, starting at 0, the first entry.
     */
    public int aspectIndex;

    public PlayerManager(Context context, PlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
        this.title = "";
    }

    @Override
    public void initialize() {
        Context appContext = this.context;
        // The stored setting alone is not enough: the boost turns on only if the sponsor check
        // also passes, and a request that fails the check is logged as a warning.
        boolean requestedBoost = appContext.getSharedPreferences("settings", 0).getBoolean("speed_boost", false);
        this.speedBoostEnabled =
                requestedBoost && SponsorUnlock.hasValidSponsorKey(appContext);
        if (requestedBoost && !this.speedBoostEnabled) {
            Log.w("PlayerManager", "Speed boost disabled: sponsor unlock required");
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(appContext);

        // The cache has to be configured before build(), because it is installed as the builder's
        // media source factory.
        if (speedBoostEnabled) {
            configureCache(builder);
        }

        ExoPlayer player = builder.build();
        PlayerView view = this.playerView;
        view.setPlayer(player);
        player.setPlayWhenReady(true);
        player.addListener(new PlayerEventForwarder(player, this));
        this.player = player;

        // Both buttons are optional in the layout, and a missing view simply gets no listener.
        TextView aspectButton = view.findViewById(R.id.nextButton);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(
                    new ActionClickListener(this, aspectButton, 3));
        }

        TextView infoButton = view.findViewById(R.id.prevButton);
        if (infoButton != null) {
            infoButton.setOnClickListener(
                    new ControlClickListener(3, this));
        }
    }

    @Override
    public void logPlayingChanges() {
        // Overwrites any callback set earlier, so afterwards only the logger receives play-state
        // changes.
        this.onPlayingChanged = PlayingStateLogger.INSTANCE;
    }

    @Override
    public void stop() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        // Fires with false even when no player exists, so listeners see a stopped state after any
        // stop() call.
        Function1<? super Boolean, Unit> callback = this.onPlayingChanged;
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
    }

    // Switches to the next resize mode and returns its name
    @Override
    public String cycleModeLabel() {
        int next = this.aspectIndex + 1;
        List modes = aspectModes;
        // Wraps around the list: with five modes and aspectIndex 4, next is 5 and 5 % 5 = 0 picks
        // the first mode again. From the initial 0, the first call selects the second entry.
        Pair mode = (Pair) modes.get(next % modes.size());
        this.aspectIndex = next % modes.size();
        int rm = ((Number) mode.getFirst()).intValue();
        String name = (String) mode.getSecond();
        this.playerView.setResizeMode(rm);
        Log.d("PlayerManager", "Aspect ratio: " + name);
        return name;
    }

    @Override
    public Object getPlayerHandle() {
        return this.player;
    }

    @Override
    public Function0<Unit> getOnInfoRequested() {
        return this.infoRequestedCallback;
    }

    @Override
    public void setOnInfoRequested(Function0<Unit> callback) {
        this.infoRequestedCallback = callback;
    }

    @Override
    public void setOnPlaybackState(Function2<? super Integer, ? super String, Unit> callback) {
        this.onPlaybackState = callback;
    }

    @Override
    public void setOnVideoSize(Function2<? super Integer, ? super Integer, Unit> callback) {
        this.onVideoSize = callback;
    }

    @Override
    public void pause() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }

    @Override
    public void setUseController(boolean useController) {
        this.playerView.setUseController(useController);
    }

    @Override
    public void seekTo(long positionMs) {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.seekTo(positionMs);
        }
    }

    @Override
    public void loadFile(long seekToMs, String url, String newTitle) {
        // A null title is stored as an empty string, so the log line and later readers never see
        // null.
        if (newTitle == null) {
            newTitle = "";
        }
        this.title = newTitle;
        Log.d("PlayerManager", "playUrl called: url=" + url + ", title=" + this.title + ", seekTo=" + seekToMs + "ms, player=" + (this.player != null ? "OK" : "NULL"));
        View view = this.playerView;
        ((PlayerView) view).hideController();

        if (this.speedBoostEnabled) {
            // && binds tighter than ||, so the test reads as (a previous URL exists and differs)
            // or (a player exists whose cache is gone). A first load after initialize has
            // currentUrl null and a cache present, so it keeps the player.
            String currentUrl = this.currentUrl;
            // Loading the same URL again keeps the player and the cache, so data already cached
            // can still be read. A player whose cache reset() released is replaced as well.
            if (currentUrl != null && !currentUrl.equals(url) || this.player != null && this.cache == null) {
                Log.d("PlayerManager", "URL changed, clearing old cache for: " + this.currentUrl);
                
                // The old player and cache are released before configureCache creates a new
                // SimpleCache, because SimpleCache allows only one instance per directory at a
                // time. The directory is then emptied so the new cache holds no data from the
                // previous URL.
                ExoPlayer old = this.player;
                if (old != null) old.release();
                this.player = null;
                
                SimpleCache oldCache = this.cache;
                if (oldCache != null) oldCache.release();
                this.cache = null;
                
                clearCacheDir();
                
                ExoPlayer.Builder builder = new ExoPlayer.Builder(this.context);
                configureCache(builder);
                ExoPlayer newPlayer = builder.build();
                ((PlayerView) view).setPlayer(newPlayer);
                newPlayer.setPlayWhenReady(true);
                newPlayer.addListener(new PlayerEventForwarder(newPlayer, this));
                this.player = newPlayer;
                Function1<? super ExoPlayer, Unit> onPlayerReady = this.onPlayerReady;
                if (onPlayerReady != null) {
                    onPlayerReady.invoke(newPlayer);
                }
            }
        }

        // Stored even when nothing was rebuilt or no player exists, so the next call compares
        // against this URL.
        this.currentUrl = url;
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            Log.d("PlayerManager", "Playing URL: " + url + " title=" + this.title + " seekTo=" + seekToMs + "ms");
            MediaItem fromUri = MediaItem.fromUri(url);
            ((PlayerView) view).setPlayer(null);
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            exoPlayer.setMediaItem(fromUri);
            exoPlayer.prepare();
            // Playback always starts at position 0 here. A positive seekToMs is handed to a
            // ResumeSeekListener added to the player, while zero or a negative value adds none.
            exoPlayer.seekTo(0L);
            exoPlayer.setPlayWhenReady(true);
            ((PlayerView) view).setPlayer(exoPlayer);
            if (seekToMs > 0) {
                exoPlayer.addListener(new ResumeSeekListener(exoPlayer, seekToMs));
            }
        }
    }

    @Override
    public void release() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        this.player = null;
        // A failure to release the cache is swallowed so release() still completes and the field
        // is cleared. Unlike reset, this leaves the cache directory on disk.
        if (this.speedBoostEnabled) {
            try {
                SimpleCache simpleCache = this.cache;
                if (simpleCache != null) {
                    simpleCache.release();
                }
            } catch (Exception unused) {
            }
            this.cache = null;
        }
    }

    @Override
    public void reset() {
        // The released cache can no longer be read, so the next load builds a new player on a
        // fresh cache.
        if (this.speedBoostEnabled) {
            this.currentUrl = null;
            try {
                SimpleCache cache = this.cache;
                if (cache != null) cache.release();
                this.cache = null;
            } catch (Exception ignored) {}
            // The directory is deleted only after the cache is released, the same order loadFile
            // follows.
            clearCacheDir();
        }
    }

    public void clearCacheDir() {
        try {
            // Uses the same path as configureCache. A missing directory is a no-op, and any
            // failure is only logged, so callers never see an exception.
            File cacheDir = new File(this.context.getCacheDir(), "exo_cache");
            if (cacheDir.exists()) {
                FilesKt.deleteRecursively(cacheDir);
                Log.d("PlayerManager", "Cache dir cleared: " + cacheDir);
            }
        } catch (Exception e) {
            Log.e("PlayerManager", "Failed to clear cache dir", e);
        }
    }

    @Override
    public long getCurrentPosition() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        }
        return 0L;
    }

    @Override
    public long getDuration() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            // ExoPlayer reports C.TIME_UNSET while the duration is unknown, whereas having no
            // player gives 0.
            return exoPlayer.getDuration();
        }
        return 0L;
    }

    @Override
    public boolean isPlaying() {
        ExoPlayer exoPlayer = this.player;
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    public static final class Companion {
        /**
         * Returns 0 when the call is skipped by the debounce or the stored player starts. Returns
         * 1 when no preferred player is stored or starting it fails, and 2 when building the
         * intent throws. Example: a call at 10,000 ms after one at 8,500 ms sees 1,500 < 2000 and
         * returns 0 without launching.
         */
        public static int launchExternalPlayer(Context ctx, String url) {
            // Ignore repeated launches within two seconds
            long now = System.currentTimeMillis();
            if (now - lastLaunchTime < 2000) {
                Log.d("PlayerManager", "Chooser already launched recently, skip");
                return 0;
            }
            lastLaunchTime = now;

            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.addFlags(268435456);

                SharedPreferences transparent = ctx.getSharedPreferences("settings", 0);
                String pkg = transparent.getString("preferred_player_pkg", null);
                String cls = transparent.getString("preferred_player_cls", null);
                // Both package and class must be stored. If starting that component throws, all
                // three preferred_player keys are removed so the next call does not try it again.
                if (pkg != null && cls != null) {
                    try {
                        intent.setClassName(pkg, cls);
                        ctx.startActivity(intent);
                        return 0;
                    } catch (Exception e) {
                        transparent.edit().remove("preferred_player_pkg").remove("preferred_player_cls").remove("preferred_player_name").apply();
                        return 1;
                    }
                }
                return 1;
            } catch (Exception e) {
                Log.e("PlayerManager", "No player found", e);
                return 2;
            }
        }
    }

    public void configureCache(ExoPlayer.Builder builder) {
        Context appContext = this.context;
        // This is the directory clearCacheDir deletes, and mkdirs also creates any missing
        // parents.
        File cacheDir = new File(appContext.getCacheDir(), "exo_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // With an eviction limit of Long.MAX_VALUE bytes, size-based eviction effectively never
        // runs, so the cache only shrinks when clearCacheDir empties the directory.
        this.cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(Long.MAX_VALUE),
                new StandaloneDatabaseProvider(appContext));
        // Reads are served from the cache where possible, and a DefaultDataSource built on the
        // same context supplies anything the cache lacks.
        CacheDataSource.Factory factory = new CacheDataSource.Factory()
                .setCache(this.cache)
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(appContext))
                .setFlags(2);
        builder.setMediaSourceFactory(
                new DefaultMediaSourceFactory(factory));
        Log.d("PlayerManager", "Speed boost cache ready at " + cacheDir);
    }
}
