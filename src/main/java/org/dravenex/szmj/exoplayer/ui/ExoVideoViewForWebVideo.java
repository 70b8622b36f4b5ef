package org.dravenex.szmj.exoplayer.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.List;

import org.s401.szmj.R;
import org.dravenex.szmj.exoplayer.widget.SuperAspectRatioFrameLayout;

import u2bbu2be.u1d4e_2;
import u2bbu2be.u1d62_2;
import u2bbu2be.u2bcu2ca_2;
import u2bbu2be.u2bcu2d1_2;
import u2bbu2be.u2bcuff9e_2;
import u2bbu2be.u2bdu2be_2;
import u2bbu2be.u2bdu2bf_2;
import u2bbu2be.u2beu2bd_2;

import u2bbu2cb.u2bb_2;

import u2bcu5d9.u5d9_2;

import u2bcufe76.u2cf_2;

import u2bdu2be.u1427u1427_2;

import app.catalog.u2ca_2;

import u2c8uff9e.u2bc_2;

/**
 *适用于web视频的播放器
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ExoVideoViewForWebVideo extends FrameLayout {

    private final ComponentListener componentListener;
    private final AudioManager audioManager;
    private final SuperAspectRatioFrameLayout videoFrame;
    private final View shutter;
    private final View videoSurfaceView;
    private final ImageView frameCover;
    private final SubtitleView subtitleView;
    private final ExoVideoPlaybackControlViewForWebVideo controlView;

    private u1d62_2 player;
    private u2bcuff9e.u2bf notificationManager;//系统通知
    private MediaSessionCompat mediaSession;
    private u2bb_2 mediaSessionConnector;

    private boolean useController;
    private int controllerShowTimeoutMs;
    /**
     * True when playback was already paused at the moment focus was lost.
     */
    private boolean wasPausedBeforeFocusLoss = false;
    private int resumeWindow;
    /**
     * Holds the "no position" value after release or when playback ends.
     */
    private long resumePosition;
    private String displayName = "";
    private Context context;

    public ExoVideoViewForWebVideo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoVideoViewForWebVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useController = true;
        this.context = context;

        boolean useTextureView = false;
        int resizeMode = 1;//宽高比例
        int rewindMs = 5000;//快退
        int fastForwardMs = 15000;//快进
        int showTimeoutMs = 5000;//多长时间没操作，隐藏操作条
        // Stays Float.MIN_VALUE when no attributes are given or the dimension is absent; that
        // value is passed on to the control view unchanged.
        float title_txtSize = Float.MIN_VALUE;
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            // The numeric indices below are positions in the attribute array passed here;
            // reordering that array changes which value each read returns.
            TypedArray a = theme.obtainStyledAttributes(attrs, u2ca_2.ʻˏ, 0, 0);
            try {
                useController = a.getBoolean(6, useController);
                useTextureView = a.getBoolean(7, false);
                resizeMode = a.getInt(2, 1);
                rewindMs = a.getInt(3, 5000);
                fastForwardMs = a.getInt(0, 15000);
                showTimeoutMs = a.getInt(4, 5000);
                a.getBoolean(1, false);
                title_txtSize = a.getDimension(5, Float.MIN_VALUE);
            } finally {
                // Recycled in finally so the TypedArray is returned even if a read throws.
                a.recycle();
            }
        }

        // Inflation must come before every findViewById below, which all look inside this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.exo_video_view_for_web_video, this);
        componentListener = new ComponentListener();
        videoFrame = findViewById(R.id.videoFrame);
        videoFrame.setResizeMode(resizeMode);
        frameCover = findViewById(R.id.frameCover);
        shutter = findViewById(R.id.shutter);
        subtitleView = findViewById(R.id.subtitles);
        subtitleView.ˎˎ();
        subtitleView.יי();
        controlView = findViewById(R.id.control);
        controlView.setTopWrapperTextSize(title_txtSize);
        controlView.hideController();
        controlView.setRewindIncrementMs(rewindMs);
        controlView.setFastForwardIncrementMs(fastForwardMs);
        // Kept here rather than on controlView; updateControllerState applies it only while
        // playing.
        controllerShowTimeoutMs = showTimeoutMs;

        // Create a surface view and insert it into the video frame layout.
        videoSurfaceView =
                useTextureView ? new TextureView(context) : new SurfaceView(context);
        videoSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 places the surface before the other children of videoFrame, so those are drawn
        // over it.
        videoFrame.addView(videoSurfaceView, 0);


        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Must run in the constructor: attachMediaControls dereferences notificationManager and
        // mediaSessionConnector without a null check.
        initMediaSession();
    }

    /**
     * Attaches the given player to the video surface, the controller and the listeners.
     *
     * @param player The player to use.
     */
    private void setPlayer(u1d62_2 player) {
        // Setting the same player again would register the listener and surface a second time.
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            player.ⁱⁱ(componentListener);
            if (videoSurfaceView instanceof TextureView) {
                this.player.ᵢ((TextureView) videoSurfaceView);
            } else if (videoSurfaceView instanceof SurfaceView) {
                this.player.ᵢᵢ((SurfaceView) videoSurfaceView);
            }
        }
        if (shutter != null) {
            // The shutter stays visible until ComponentListener.ʻʾ hides it.
            shutter.setVisibility(VISIBLE);
        }

        this.player = player;
        if (useController) {
            controlView.setPlayer(player);
        }

        if (videoSurfaceView instanceof TextureView) {
            player.ʻˈ((TextureView) videoSurfaceView);
        } else if (videoSurfaceView instanceof SurfaceView) {
            player.ᴵᴵ((SurfaceView) videoSurfaceView);
        }

        player.ˏˏ(componentListener);
        // Shows the controller right away when the new player is not playing.
        updateControllerState(false);
    }

    /**
     * Requires initMediaSession to have run; both prepare methods call this before loading media.
     */
    private void attachMediaControls() {
        notificationManager.ᵢ(player);
        mediaSessionConnector.ˈˈ(player);
    }

    /**
     * Builds a fresh player and registers componentListener on it before setPlayer attaches the
     * surface and controller.
     */
    private void initializePlayer() {
        if (player != null) {
            releasePlayer();
        }
        u1d62_2.u2bc_2 builder = new u1d62_2.u2bc_2(getContext());
        builder.ᵢ(u2bc_2.ʻ(getContext(), false));
        builder.ᵔ(u2bc_2.ʾ(getContext()));

        builder.ⁱ(new u2cf_2(getContext()));

        u1d62_2 player = builder.ˋ();
        player.ˏˏ(componentListener);
        setPlayer(player);
    }

    private void initMediaSession() {
        // Without a context, the notification and session objects stay null; clearMediaControls
        // checks for that.
        if (getContext() == null) return;
        //Set up MediaSession system notification
        u2bcuff9e.u2bf.u2bd_2 builder = new u2bcuff9e.u2bf.u2bd_2(getContext(), 1001, "ExoVideoViewChannelId");
        builder.ʾ(new u2bcuff9e.u2bf.u2bf_2() {
            @Override
            public String ʽ(u2bdu2bf_2 player) {
                // Reads the field when called, so a later setDisplayName is picked up the next
                // time the title is asked for.
                return displayName;
            }

            @Override
            @Nullable
            public String ʾ(u2bdu2bf_2 player) {
                return "";
            }

            @Override
            public CharSequence ʿ(u2bdu2bf_2 player) {
                return u2bcuff9e.u2bf.u2bf_2.super.ʿ(player);
            }

            @Override
            @Nullable
            public Bitmap ʻ(u2bdu2bf_2 player, u2bcuff9e.u2bf.u2bc_2 callback) {
                // No bitmap is supplied, and the callback is never used.
                return null;
            }

            @Override
            @Nullable
            public PendingIntent ʼ(u2bdu2bf_2 player) {
                return null;
            }
        });
        builder.ʿ(new u2bcuff9e.u2bf.u2c8_2() {
            @Override
            public void ʻ(int i, Notification notification, boolean b) {

            }

            @Override
            public void ʼ(int i, boolean b) {

            }
        });
        notificationManager = builder.ʻ();
        notificationManager.ﹶ(false);
        notificationManager.ﾞ(false);
        notificationManager.ﹳ(false);
        notificationManager.ﾞﾞ(false);
        notificationManager.ᐧᐧ(true);
        mediaSession = new MediaSessionCompat(getContext(), "szmj_v01");
        mediaSession.ˋ(true);
        notificationManager.ᵔ(mediaSession.ʿ());
        mediaSessionConnector = new u2bb_2(mediaSession);
    }

    // AudioFocus management

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            switch (i) {
                // Only a transient loss and a gain are handled; any other focus change falls
                // through with no action.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    pauseOnFocusLoss();
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN: {
                    resumeOnFocusGain();
                }
            }
        }
    };

    private boolean requestAudioFocus() {
        return audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void prepareMediaSource(u2c8ufe73.u2bb_2 mediaSource, boolean autoPlay, long position) {
        player.ᵎᵎ(2);
        attachMediaControls();
        // Only the string from mediaSource.ʼ() is used, parsed and wrapped the same way
        // play(String) does.
        u2bcu2ca_2 mediaItem = u2bcu2ca_2.ʿ(Uri.parse(mediaSource.ʼ()));
        player.ˈˈ(mediaItem);
        // This value marks "no position"; play(String) and play(mediaSource) pass it, and it seeks
        // to 0 instead.
        if (position != -9223372036854775807L) {
            player.ⁱ(position);
        } else {
            player.ⁱ(0L);
        }

        player.ˊ();
        // requestAudioFocus runs first, so focus is requested even when autoPlay is false;
        // playback starts only when focus is granted and autoPlay is true.
        if (requestAudioFocus() && autoPlay) {
            player.ʾʾ(true);
        } else {
            player.ʾʾ(false);
        }
    }

    private void prepareMediaItem(u2bcu2ca_2 mediaItem, boolean autoPlay, long position) {
        player.ᵎᵎ(2);
        attachMediaControls();
        player.ˈˈ(mediaItem);
        player.ˊ();
        if (position != -9223372036854775807L) {
            player.ⁱ(position);
        } else {
            player.ⁱ(0L);
        }

        if (requestAudioFocus() && autoPlay) {
            player.ʾʾ(true);
        } else {
            player.ʾʾ(false);
        }
    }

    public void pauseOnFocusLoss() {
        if (player == null) {
            return;
        }
        // Only an actively playing player records its position and is paused; the flag tells
        // resumeOnFocusGain whether that pause came from the focus loss.
        if (player.ˎ()) {
            resumePosition = player.getCurrentPosition();
            player.ʾʾ(false);
            wasPausedBeforeFocusLoss = false;
        } else {
            wasPausedBeforeFocusLoss = true;
        }
    }

    public void resumeOnFocusGain() {
        if (player == null) {
            return;
        }
        if (player.ˎ()) {
            return;
        }
        // A flag of true means playback was already paused when focus was lost, so gaining focus
        // must not start it.
        if (!wasPausedBeforeFocusLoss) {
            // Resumes half a second early, clamped at 0: resumePosition 12300 seeks to 11800,
            // while 300 seeks to 0.
            player.ⁱ(resumePosition - 500 >= 0 ? resumePosition - 500 : 0);
            player.ʾʾ(true);
        }
    }

    public void setProgramName(String title) {
        if (controlView != null)
            controlView.setProgramName(title);
    }

    public void setNextProgramName(String title) {
        if (controlView != null)
            controlView.setNextProgramName(title);
    }

    public void setPortrait(boolean portrait) {
        if (controlView != null)
            controlView.setPortrait(portrait);
    }

    public void setLoadingVisible(boolean visible) {
        if (controlView != null)
            controlView.setLoadingVisible(visible);
    }

    public void setOnRequestWritingSystemSettingsPermission(ExoVideoPlaybackControlViewForWebVideo.PermissionListener permissionListener) {
        if (controlView != null)
            controlView.setOnRequestWritingSystemSettingsPermission(permissionListener);
    }

    public void setFinishListener(@NonNull ExoVideoPlaybackControlViewForWebVideo.FinishListener finishListener) {
        if (controlView != null)
            controlView.setFinishListener(finishListener);
    }

    public void setShowControlListener(@NonNull ExoVideoPlaybackControlViewForWebVideo.ShowControlListener showControlListener) {
        if (controlView != null)
            controlView.setShowControlListener(showControlListener);
    }

    public void setOnExoPlayerTimelineChanged(TimelineChangeListener listener) {
    }

    public void setOnExoPlayerPlayerError(ExoVideoViewForWebVideo.PlayerErrorListener listener) {
        playerErrorListener = listener;
    }

    public void setOnExoPlayerStateChanged(ExoVideoViewForWebVideo.PlayerStateListener listener) {
        playerStateListener = listener;
    }

    /**
     * Returns whether controller is enabled.
     */
    public boolean getUseController() {
        return useController;
    }

    /**
     * Sets whether playback controls are enabled. If set to {@code false} the playback controls are
     * never visible and are disconnected from the player.
     *
     * @param useController Whether playback controls should be enabled.
     */
    public void setUseController(boolean useController) {
        // Unchanged values return early so the controller is not reattached.
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (useController) {
            controlView.setPlayer(player);
        } else {
            controlView.hideController();
            // Detaching the player means the hidden controller no longer follows playback.
            controlView.setPlayer(null);
        }
    }

    public View getVideoSurfaceView() {
        return videoSurfaceView;
    }

    public u1d62_2 getPlayer() {
        return player;
    }

    /**
     * Sets the fast forward button increment.
     *
     * @param fastForwardIncrementMs forward button increment
     */
    public void setFastForwardIncrementMs(int fastForwardIncrementMs) {
        controlView.setFastForwardIncrementMs(fastForwardIncrementMs);
    }

    /**
     * Sets the rewind button increment.
     *
     * @param rewindIncrementMs rewind button increment
     */
    public void setRewindIncrementMs(int rewindIncrementMs) {
        controlView.setRewindIncrementMs(rewindIncrementMs);
    }

    /**
     * Sets listener will be called when controller view visibility has changed.
     *
     * @param listener The listener to be notified about visibility changes, or null to removing
     *                 current listener.
     */
    public void setControllerVisibilityListener(ExoVideoPlaybackControlViewForWebVideo.VisibilityListener listener) {
        if (controlView != null) {
            controlView.setVisibilityListener(listener);
        }
    }

    /**
     * Returns the playback controls timeout. The playback controls are automatically hidden after
     * this duration of time has elapsed without user input.
     *
     * @return The timeout in milliseconds. A non-positive value will cause the controller to remain
     * visible indefinitely.
     */
    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    /**
     * Sets the playback controls timeout. The playback controls are automatically hidden after this
     * duration of time has elapsed without user input.
     *
     * @param controllerShowTimeoutMs The timeout in milliseconds. A non-positive value will cause
     *                                the controller to remain visible indefinitely.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    /**
     * Sets which video scaling mode to use.
     *
     * @param resizeMode The resize mode.
     */
    public void setResizeMode(int resizeMode) {
        videoFrame.setResizeMode(resizeMode);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        if (controlView != null) {
            controlView.setDisplayName(displayName);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // With the controller enabled, every key event goes to controlView instead of this layout.
        return useController ? controlView.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN toggles the controller; since it returns true, the rest of the gesture
        // still arrives here and is ignored.
        if (!useController || player == null || ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controlView.isViewShown()) {
            controlView.hideController();
        } else {
            updateControllerState(true);
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(@NonNull MotionEvent ev) {
        if (!useController || player == null) {
            return false;
        }
        updateControllerState(true);
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only a SurfaceView gets the visibility copied; a TextureView is drawn as part of this
        // view.
        if (videoSurfaceView instanceof SurfaceView) {
            videoSurfaceView.setVisibility(visibility);
        }
    }

    private void updateControllerState(boolean showControllerForced) {
        if (useController && player != null) {
            int playbackState = player.ʿ();
            // states 1 and 4: idle and ended
            boolean playing = playbackState != 1 && playbackState != 4
                    && player.ˎ();
            // The previous timeout is read before setShowTimeoutMs replaces it, so a controller
            // already shown with a non-positive timeout stays pinned and is shown again.
            boolean showIt = controlView.isViewShown()
                    && controlView.getShowTimeoutMs() <= 0;
            // While playing, the controller hides after controllerShowTimeoutMs; otherwise the
            // timeout is 0, which keeps it visible indefinitely.
            controlView.setShowTimeoutMs(playing ? controllerShowTimeoutMs : 0);
            if (showControllerForced || !playing || showIt) {
                controlView.showController();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Listeners
    PlayerErrorListener playerErrorListener;
    PlayerStateListener playerStateListener;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only audio focus is given up on detach; the player is not released here.
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Null checks cover the case where initMediaSession returned before creating these.
     */
    void clearMediaControls() {
        if (notificationManager != null) {
            notificationManager.ᵢ(null);
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector.ˈˈ(null);
        }
    }

    public void releasePlayer() {
        if (player != null) {
            // The position is cleared to the "no position" value before the player is released and
            // dropped.
            resumeWindow = player.ᵔᵔ();
            resumePosition = -9223372036854775807L;
            player.ʻ();
            player = null;
        }
        // Runs even when there was no player, detaching the notification and session connector.
        clearMediaControls();
    }

    public boolean isPlaying() {
        return player != null && player.ˎ();
    }

    //play url
    public boolean play(String url) {
        return play(u2bcu2ca_2.ʿ(Uri.parse(url)), true, -9223372036854775807L);
    }

    public boolean play(u2c8ufe73.u2bb_2 mediaSource) {
        return play(mediaSource, true, -9223372036854775807L);
    }

    public boolean play(u2c8ufe73.u2bb_2 mediaSource, boolean autoPlay, long position) {
        // Every play call tears down and rebuilds the player; the result is always true.
        releasePlayer();
        initializePlayer();
        prepareMediaSource(mediaSource, autoPlay, position);
        return true;
    }

    public boolean play(u2bcu2ca_2 mediaItem, boolean autoPlay, long position) {
        releasePlayer();
        initializePlayer();
        this.prepareMediaItem(mediaItem, autoPlay, position);
        return true;
    }

    /**
     * 资源加载状态监听器
     */
    public interface PlayerStateListener {
        void onPlayerStateChanged(int playbackState);
    }

    /**
     * 视频错误状态监听器
     */
    public interface PlayerErrorListener {
        void onPlayerError(u1d4e_2 error);
    }

    /**
     * 时间线监听器
     */
    public interface TimelineChangeListener {
    }

    /**
     * Registered on the player; most callbacks only forward to the interface defaults.
     */
    private final class ComponentListener implements u5d9_2, u2bdu2bf_2.u2be_2 {
        @Override
        public void ʻʻ(u2bcu2ca_2 mediaItem, int reason) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ʻʻ(mediaItem, reason);
        }

        @Override
        public void ʻʽ(u2bcu2d1_2 trackGroups) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ʻʽ(trackGroups);
        }

        @Override
        public void ʻʾ() {
            if (shutter != null) {
                shutter.setVisibility(GONE);
            }
        }

        @Override
        public void ˉ(u2bdu2be_2 videoSize) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ˉ(videoSize);
        }

        @Override
        public void ᵎ(@NonNull u1427u1427_2 aspectRatioInfo) {
            u2bdu2bf_2.u2be_2.super.ᵎ(aspectRatioInfo);
            if (videoFrame != null) {
                // When ˈ is 0 the ratio falls back to 1 rather than dividing by it.
                videoFrame.setAspectRatio(aspectRatioInfo.ˈ == 0 ? 1 : aspectRatioInfo.ˆ * aspectRatioInfo.ˊ / aspectRatioInfo.ˈ);
            }
        }

        @Override
        public void ˋˋ(u2beu2bd_2 timeline, int reason) {
        }

        @Override
        public void ˈˈ(int playbackState) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ˈˈ(playbackState);
            if (playerStateListener != null) {
                playerStateListener.onPlayerStateChanged(playbackState);
            }
            // The cover is hidden once state 3 is reached; nothing in this class shows it again.
            if (3 == playbackState) {
                frameCover.setVisibility(GONE);
            }
            // 4 is treated as ended, as in updateControllerState, so the saved position is
            // cleared.
            if (playbackState == 4) {
                resumePosition = -9223372036854775807L;
            }
            // Runs after every state change so the controller timeout follows whether playback is
            // active.
            updateControllerState(false);
        }

        @Override
        public void ﾞﾞ(int playbackState) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ﾞﾞ(playbackState);
        }

        @Override
        public void ᴵᴵ(int repeatMode) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ᴵᴵ(repeatMode);
        }

        @Override
        public void ʼʼ(boolean shuffleModeEnabled) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ʼʼ(shuffleModeEnabled);
        }

        @Override
        public void ʾʾ(u2bcuff9e_2 error) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ʾʾ(error);
        }

        @Override
        public void ʻˉ(u2bcuff9e_2 error) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ʻˉ(error);
            // The cast assumes every error reported here is a u1d4e_2.
            if (playerErrorListener != null) playerErrorListener.onPlayerError((u1d4e_2) error);
        }

        @Override
        public void ʻˋ(boolean value, int i) {//player.eventListener
            u2bdu2bf_2.u2be_2.super.ʻˋ(value, i);
        }

        @Override
        public void ᵔᵔ(boolean isLoading) {//player.eventListener

        }

        @Override
        public void ﹶ(int i) {

        }

        @Override
        public void ʻᴵ(boolean mediaMetadataChanged) {
            u2bdu2bf_2.u2be_2.super.ʻᴵ(mediaMetadataChanged);
        }

        @Override
        public void ˉˉ(u2bdu2bf_2.u2bf oldPosition, u2bdu2bf_2.u2bf newPosition, int reason) {
            u2bdu2bf_2.u2be_2.super.ˉˉ(oldPosition, newPosition, reason);
        }

        @Override
        public void ᐧ(List<u2bcu5d9.u2bc_2> cues) {
            if (subtitleView != null) {
                subtitleView.ᐧ(cues);
            }//字幕信息
        }

    }
}
