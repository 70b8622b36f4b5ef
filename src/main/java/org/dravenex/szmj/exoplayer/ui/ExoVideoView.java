/*
 * Hosts an ExoPlayer inside a FrameLayout. The constructor reads styled attributes, inflates the
 * layout, places a TextureView or SurfaceView under the aspect-ratio frame, and builds a playback
 * notification with a media session. Each playAt call releases any earlier player, builds a fresh
 * one through createPlayer and setPlayer, then startPlayback links it to the notification and
 * session, loads the source URL, seeks and prepares. The inner PlayerListener feeds subtitles,
 * aspect ratio, first-frame and state changes back into the views and the registered callbacks.
 * Audio focus changes drive pausePlayback and resumePlayback, which share resumePosition and
 * pausedExternally.
 */
package org.dravenex.szmj.exoplayer.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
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
import org.dravenex.szmj.bean.SwitchRatioModel;
import org.dravenex.szmj.bean.SwitchVideoModel;
import org.dravenex.szmj.exoplayer.widget.SuperAspectRatioFrameLayout;

import app.catalog.StyleableAttributes;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;

import com.google.android.exoplayer2.text.Cue;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;


import util.PlayerUtil;

import model.MediaSource;

/**
 * @Description: 创建exoVideoView.
 */

@TargetApi(17)
public class ExoVideoView extends FrameLayout {
    /**
     * Kept here so that setPlayer can hand these lists to the control view each time a player is
     * attached; setRatioList and setResolutionList also forward at once, while setSourceList only
     * stores.
     */
    List<String> sourceList;
    List<SwitchRatioModel> ratioList;
    List<SwitchVideoModel> resolutionList;
    /**
     * Optional callbacks registered through the setOnExoPlayer setters and called from
     * PlayerListener; a null field means that event is simply not forwarded.
     */
    StateChangedListener stateChangedListener;
    PlayerErrorListener playerErrorListener;
    TimelineChangedListener timelineChangedListener;

    /**
     * Created in initNotificationAndSession and released in onDetachedFromWindow;
     * releaseMediaSession only detaches the player and leaves the session itself alive.
     */
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private final ImageView frameCover;
    /**
     * Made visible by setPlayer whenever a player is attached and hidden again by
     * onRenderedFirstFrame, so it covers the surface until the new player draws.
     */
    private final View shutter;
    /**
     * Chosen once in the constructor; setPlayer and setVisibility branch on its runtime type to
     * pick the matching ExoPlayer surface calls.
     */
    private final View videoSurfaceView;
    private final SuperAspectRatioFrameLayout videoFrame;
    private final SubtitleView subtitles;
    private final PlayerListener playerListener;
    private final ExoVideoPlaybackControlView controlView;
    /**
     * When false, touch and trackball events are not consumed, key events go to the FrameLayout,
     * and the control view holds no player.
     */
    private boolean useController;
    private ExoPlayer player;
    /**
     * Set by pausePlayback to true when playback was already stopped before the pause request;
     * resumePlayback then leaves the player paused instead of restarting it.
     */
    private boolean pausedExternally = false;
    private int lastWindowIndex;
    /**
     * Position captured when pausePlayback stops a playing player; resumePlayback seeks near it.
     * Reset to the unset-time value on release and when playback ends.
     */
    private long resumePosition;
    /**
     * Auto-hide delay that showController applies while the player is running; a paused, idle or
     * ended player gets a timeout of 0 instead.
     */
    private int controllerShowTimeoutMs;
    private PlayerNotificationManager notificationManager;
    /**
     * A single listener instance is needed because AudioManager matches abandonAudioFocus to the
     * earlier request by this listener object.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = this::onAudioFocusChange;
    private final AudioManager audioManager;
    private Context context;
    /**
     * 通知栏中显示的名称
     */
    private String displayName = "";

    public ExoVideoView(Context context, @Nullable AttributeSet attrs) {
        // Passes a default style attribute of 0.
        this(context, attrs, 0);
    }

    public ExoVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Defaults are set first and overwritten only by attributes present in the XML; with a
        // null attrs every default stays.
        final int defaultRewindIncrementMs = 5000;
        final int defaultFastForwardIncrementMs = 15000;
        int rewindIncrementMs = defaultRewindIncrementMs;
        int fastForwardIncrementMs = defaultFastForwardIncrementMs;
        boolean useTextureView = false;
        int resizeMode = 1;
        int controllerShowTimeoutMs = 5000;
        float topWrapperTextSize = Float.MIN_VALUE;
        useController = true;
        if (attrs != null) {
            // Values are read by index from StyleableAttributes.exoVideoView, each falling back to
            // the local default when the attribute is absent.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    StyleableAttributes.exoVideoView, 0, 0);
            try {
                useController = a.getBoolean(6, useController);
                useTextureView = a.getBoolean(7, useTextureView);
                resizeMode = a.getInt(2, resizeMode);
                rewindIncrementMs = a.getInt(3, defaultRewindIncrementMs);
                fastForwardIncrementMs = a.getInt(0, defaultFastForwardIncrementMs);
                controllerShowTimeoutMs = a.getInt(4, controllerShowTimeoutMs);
                // 读取但不使用
                a.getBoolean(1, false);
                topWrapperTextSize = a.getDimension(5, topWrapperTextSize);
            } finally {
                // Recycling in finally returns the TypedArray even if a read throws.
                a.recycle();
            }
        }

        // Inflation adds the child views to this layout, so every findViewById below depends on it
        // running first.
        LayoutInflater.from(getContext()).inflate(R.layout.exo_video_view, this);

        playerListener = new PlayerListener();

        videoFrame = findViewById(R.id.videoFrame);
        videoFrame.setResizeMode(resizeMode);

        frameCover = findViewById(R.id.frameCover);
        shutter = findViewById(R.id.shutter);
        subtitles = findViewById(R.id.subtitles);
        subtitles.setUserDefaultStyle();
        subtitles.setUserDefaultTextSize();

        controlView = findViewById(R.id.control);
        controlView.setTopWrapperTextSize(topWrapperTextSize);
        // Controls start hidden; they appear only through showController, touch, trackball or
        // updateControls.
        controlView.hideControls();
        controlView.setRewindIncrementMs(rewindIncrementMs);
        controlView.setFastForwardIncrementMs(fastForwardIncrementMs);
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
        if (useTextureView) {
            TextureView textureView = new TextureView(context);
            textureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoSurfaceView = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoSurfaceView = surfaceView;
        }
        // Index 0 puts the surface first in the frame's drawing order, beneath any other children
        // of videoFrame.
        videoFrame.addView(videoSurfaceView, 0);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Must run in the constructor so that notificationManager and mediaSessionConnector exist
        // before startPlayback calls attachPlayerToMediaSession.
        initNotificationAndSession();
    }

    /**
     * Detaches listener and surface from the old player, shows the shutter, passes the stored
     * lists to the control view, binds the surface and listener to the new player and refreshes
     * the controls; newPlayer is dereferenced unconditionally, so callers pass a non-null player.
     */
    private void setPlayer(@Nullable ExoPlayer newPlayer) {
        if (player == newPlayer) {
            return;
        }
        if (player != null) {
            player.removeListener(playerListener);
            if (videoSurfaceView instanceof TextureView) {
                player.clearVideoTextureView((TextureView)videoSurfaceView);
            } else if (videoSurfaceView instanceof SurfaceView) {
                player.clearVideoSurfaceView((SurfaceView)videoSurfaceView);
            }
        }
        if (shutter != null) {
            shutter.setVisibility(VISIBLE);
        }
        player = newPlayer;
        if (useController) {
            controlView.setPlayer(newPlayer);
            controlView.setSourceList(sourceList);
            controlView.setResolutionList(resolutionList);
            controlView.setRatioList(ratioList);
        }
        // 设置画面视图
        if (videoSurfaceView instanceof TextureView) {
            newPlayer.setVideoTextureView((TextureView)videoSurfaceView);
        } else if (videoSurfaceView instanceof SurfaceView) {
            newPlayer.setVideoSurfaceView((SurfaceView)videoSurfaceView);
        }
        newPlayer.addListener(playerListener);
        showController(false);
    }

    /**
     * Gives the same player to the notification and the session connector; releaseMediaSession
     * undoes both.
     */
    private void attachPlayerToMediaSession() {
        notificationManager.setPlayer(player);
        mediaSessionConnector.setPlayer(player);
    }

    /**
     * releasePlayer sets player to null, so the following setPlayer sees no previous player and
     * skips its detach branch.
     */
    private void createPlayer() {
        if (player != null) {
            releasePlayer();
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(getContext());
        builder.setRenderersFactory(PlayerUtil.buildRenderersFactory(getContext(), false));
        builder.setMediaSourceFactory(PlayerUtil.buildMediaSourceFactory(getContext()));
        builder.setTrackSelector(new DefaultTrackSelector(getContext()));
        ExoPlayer newPlayer = builder.build();
        newPlayer.addListener(playerListener);
        setPlayer(newPlayer);
    }

    /**
     * Builds a notification whose title comes from displayName, with no content intent, text or
     * large icon, and only play/pause actions enabled.
     */
    private void initNotificationAndSession() {
        if (getContext() == null) {
            return;
        }
        // The notification id and channel id are fixed, so every view shares one notification
        // slot.
        PlayerNotificationManager.Builder notificationBuilder =
                new PlayerNotificationManager.Builder(getContext(), 1001, "ExoVideoViewChannelId");
        // With a channel name the builder creates the notification channel (Android 8 and later).
        notificationBuilder.setChannelNameResourceId(R.string.playback_channel_name);
        notificationBuilder.setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public String getCurrentContentTitle(Player player) {
                return displayName;
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                return null;
            }

            @Nullable
            @Override
            public String getCurrentContentText(Player player) {
                return "";
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                return null;
            }
        });

        notificationBuilder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {

            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {

            }
        });
        notificationManager = notificationBuilder.build();
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseRewindAction(false);
        notificationManager.setUsePlayPauseActions(true);
        // The session is activated immediately and its token given to the notification, so
        // notification controls act through this session; the connector has no player until
        // attachPlayerToMediaSession.
        mediaSession = new MediaSessionCompat(getContext(), "szmj_v01");
        mediaSession.setActive(true);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
    }

    private void onAudioFocusChange(int focusState) {
        // A transient or permanent loss pauses playback. A duck request leaves the player running.
        if (focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusState == AudioManager.AUDIOFOCUS_LOSS) {
            pausePlayback();
        } else if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
            resumePlayback();
        }
    }

    /**
     * Decides how long the controls stay up. Example: a paused player gives showIndefinitely true,
     * so the timeout becomes 0 and controls show; a playing player with hidden controls and
     * showForever false only gets the timeout set to controllerShowTimeoutMs without being shown.
     */
    private void showController(boolean showForever) {
        if (!useController || player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        // 1: 空闲, 4: 播放结束
        boolean showIndefinitely =
                playbackState == 1
                        || playbackState == 4
                        || !player.getPlayWhenReady();
        // Controls already pinned (visible with timeout 0) are shown again after the timeout
        // changes, so a pinned panel picks up the new timeout once playback starts.
        boolean wasShowingIndefinitely =
                controlView.isControlsVisible() && controlView.getShowTimeoutMs() <= 0;
        controlView.setShowTimeoutMs(showIndefinitely ? 0 : controllerShowTimeoutMs);
        if (showForever || showIndefinitely || wasShowingIndefinitely) {
            controlView.showControls();
        }
    }

    /**
     * Order matters: the player is linked to the session, given the item, seeked, then prepared.
     * Example: a time of -9223372036854775807L seeks to 0, a time of 30000 seeks to 30 s.
     */
    private void startPlayback(MediaSource mediaSource, boolean playWhenReady, long time) {
        player.setRepeatMode(2);
        attachPlayerToMediaSession();
        player.setMediaItem(MediaItem.fromUri(Uri.parse(mediaSource.getUrl())));
        // -9223372036854775807L 表示未指定起始位置
        player.seekTo(time == -9223372036854775807L ? 0 : time);
        player.prepare();
        // requestAudioFocus is evaluated first, so focus is requested even when playWhenReady is
        // false; playback starts only if both are true.
        player.setPlayWhenReady(requestAudioFocus() && playWhenReady);
    }

    /**
     * Returns true only for a granted request; any other result leaves playback not started by
     * startPlayback.
     */
    private boolean requestAudioFocus() {
        int played = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return played == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the controller in use, every key event goes to the control view and the
        // FrameLayout's own dispatch is skipped.
        return useController ? controlView.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }

    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public boolean getUseController() {
        return useController;
    }

    public View getVideoSurfaceView() {
        return videoSurfaceView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Audio focus and the media session, made with the view, end when the view leaves the
        // window; the player itself is left as it is.
        audioManager.abandonAudioFocus(audioFocusListener);
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled; each press toggles the controls and consumes the event,
        // while other actions and a missing player or controller return false.
        if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controlView.isControlsVisible()) {
            controlView.hideControls();
        } else {
            showController(true);
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (!useController || player == null) {
            return false;
        }
        // Any trackball event shows the controls with showForever set.
        showController(true);
        return true;
    }

    public void setChangeRatioListener(@NonNull ExoVideoPlaybackControlView.ChangeRatioListener listener) {
        if (controlView != null) {
            controlView.setChangeRatioListener(listener);
        }
    }

    public void setChangeResolutionListener(@NonNull ExoVideoPlaybackControlView.ChangeResolutionListener listener) {
        if (controlView != null) {
            controlView.setChangeResolutionListener(listener);
        }
    }

    public void setChangeSourceListener(@NonNull ExoVideoPlaybackControlView.ChangeSourceListener listener) {
        if (controlView != null) {
            controlView.setChangeSourceListener(listener);
        }
    }

    /**
     * Only stored; takes effect the next time showController runs.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerVisibilityListener(ExoVideoPlaybackControlView.VisibilityListener listener) {
        if (controlView != null) {
            controlView.setVisibilityListener(listener);
        }
    }

    public void setCurrentTime(String timeStr) {
        if (controlView != null) {
            controlView.setCurrentTime(timeStr);
        }
    }

    public void setDisplayName(String name) {
        // Also read by the notification's description adapter as the content title.
        displayName = name;
        if (controlView != null) {
            controlView.setDisplayName(name);
        }
    }

    public void setEndTime(String timeStr) {
        if (controlView != null) {
            controlView.setEndTime(timeStr);
        }
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        controlView.setFastForwardIncrementMs(fastForwardMs);
    }

    public void setFinishListener(@NonNull ExoVideoPlaybackControlView.FinishListener listener) {
        if (controlView != null) {
            controlView.setFinishListener(listener);
        }
    }

    public void setFullScreenListener(@NonNull ExoVideoPlaybackControlView.FullScreenListener listener) {
        if (controlView != null) {
            controlView.setFullScreenListener(listener);
        }
    }

    public void setNextProgramName(String nextProgramName) {
        if (controlView != null) {
            controlView.setNextProgramName(nextProgramName);
        }
    }

    /**
     * Each of these setters replaces the previous callback; passing null stops forwarding.
     */
    public void setOnExoPlayerPlayerError(PlayerErrorListener listener) {
        playerErrorListener = listener;
    }

    public void setOnExoPlayerStateChanged(StateChangedListener listener) {
        stateChangedListener = listener;
    }

    public void setOnExoPlayerTimelineChanged(TimelineChangedListener listener) {
        timelineChangedListener = listener;
    }

    public void setOnRequestWritingSystemSettingsPermission(ExoVideoPlaybackControlView.WriteSettingsPermissionListener listener) {
        if (controlView != null) {
            controlView.setOnRequestWritingSystemSettingsPermission(listener);
        }
    }

    public void setOnSwitchPath(@NonNull ExoVideoPlaybackControlView.SwitchPathListener listener) {
        if (controlView != null) {
            controlView.setOnSwitchPath(listener);
        }
    }

    public void setPlayType(boolean isLive) {
        if (controlView != null) {
            controlView.setPlayType(isLive);
        }
    }

    public void setPortrait(boolean isPortrait) {
        if (controlView != null) {
            controlView.setPortrait(isPortrait);
        }
    }

    public void setPositionChangeListener(@NonNull ExoVideoPlaybackControlView.PositionChangeListener listener) {
        if (controlView != null) {
            controlView.setPositionChangeListener(listener);
        }
    }

    public void setProgramName(String programName) {
        if (controlView != null) {
            controlView.setProgramName(programName);
        }
    }

    public void setProgress(int progress) {
        if (controlView != null) {
            controlView.setProgress(progress);
        }
    }

    public void setRatioList(List<SwitchRatioModel> ratioList) {
        this.ratioList = ratioList;
        if (controlView != null) {
            controlView.setRatioList(ratioList);
        }
    }

    /**
     * Applied to both the frame and the control view so that they keep the same mode.
     */
    public void setResizeMode(int resizeMode) {
        videoFrame.setResizeMode(resizeMode);
        controlView.setResizeMode(resizeMode);
    }

    public void setResolutionList(List<SwitchVideoModel> resolutionList) {
        this.resolutionList = resolutionList;
        if (controlView != null) {
            controlView.setResolutionList(resolutionList);
        }
    }

    public void setResolutionName(String name) {
        if (controlView != null) {
            controlView.setResolutionName(name);
        }
    }

    public void setRewindIncrementMs(int rewindMs) {
        controlView.setRewindIncrementMs(rewindMs);
    }

    public void setShowControlListener(@NonNull ExoVideoPlaybackControlView.ShowControlListener listener) {
        if (controlView != null) {
            controlView.setShowControlListener(listener);
        }
    }

    public void setSourceList(List<String> sourceList) {
        // Reaches the control view only when setPlayer next runs, i.e. on the next play or playAt.
        this.sourceList = sourceList;
    }

    public void setUseController(boolean useController) {
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        // Enabling hands back the current player, which may be null; the stored lists are not
        // resent here.
        if (useController) {
            controlView.setPlayer(player);
        } else {
            controlView.hideControls();
            controlView.setPlayer(null);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only a SurfaceView mirrors this view's visibility; a TextureView is left as it is.
        if (videoSurfaceView instanceof SurfaceView) {
            videoSurfaceView.setVisibility(visibility);
        }
    }

    /**
     * Detaches the player from the notification and the session connector; the session itself
     * stays active until the view is detached.
     */
    void releaseMediaSession() {
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
        }
    }

    /**
     * Based on playWhenReady, so it is also true while buffering or waiting for preparation.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * Example: playing at 42000 ms stores 42000 and clears pausedExternally, so resumePlayback
     * seeks to 41500; if playback was already stopped, pausedExternally becomes true and
     * resumePlayback does nothing.
     */
    public void pausePlayback() {
        if (player == null) {
            return;
        }
        if (player.getPlayWhenReady()) {
            resumePosition = player.getCurrentPosition();
            player.setPlayWhenReady(false);
            pausedExternally = false;
        } else {
            pausedExternally = true;
        }
    }

    public boolean play(MediaSource mediaSource) {
        // The unset-time value makes startPlayback seek to 0 and playback start immediately.
        return playAt(mediaSource, true, -9223372036854775807L);
    }

    /**
     * Tears down any current player, labels the control view with the source name, then builds and
     * starts a new one; it returns true in every case.
     */
    public boolean playAt(MediaSource mediaSource, boolean playWhenReady, long position) {
        releasePlayer();
        setResolutionName(mediaSource.getName());
        createPlayer();
        startPlayback(mediaSource, playWhenReady, position);
        return true;
    }

    public void releasePlayer() {
        if (player != null) {
            // Records the window index and clears the resume point before release, then nulls
            // player so later calls see no player.
            lastWindowIndex = player.getCurrentWindowIndex();
            resumePosition = -9223372036854775807L;
            player.release();
            player = null;
        }
        // Runs even when no player existed, so the notification and connector never keep a
        // released player.
        releaseMediaSession();
    }

    /**
     * Does nothing while playWhenReady is already true or after a pause that found playback
     * already stopped.
     */
    public void resumePlayback() {
        if (player == null) {
            return;
        }
        if (player.getPlayWhenReady()) {
            return;
        }
        if (!pausedExternally) {
            // 回退500毫秒后继续播放
            player.seekTo(resumePosition - 500L >= 0L ? resumePosition - 500L : 0L);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Shows or hides directly, bypassing the timeout logic in showController.
     */
    public void updateControls(boolean flag) {
        if (controlView != null) {
            if (flag) {
                controlView.showControls();
            } else {
                controlView.hideControls();
            }
        }
    }

    /** 显示或隐藏加载进度 */
    public void showLoading(boolean visible) {
        controlView.showLoading(visible);
    }

    public void stop() {
        if (player != null) {
            // The player instance stays assigned; only releasePlayer clears it.
            player.stop();
        }
    }

    /**
     * Receives errors cast to ExoPlaybackException by PlayerListener.onPlayerError.
     */
    public interface PlayerErrorListener {
        void onPlayerError(ExoPlaybackException error);
    }

    public interface StateChangedListener {
        void onStateChanged(int playbackState);
    }

    public interface TimelineChangedListener {
        void onTimelineChanged(Timeline timeline, int reason);
    }

    /**
     * One instance serves every player; setPlayer adds it to each new player and removes it from
     * the old one.
     */
    private final class PlayerListener implements Player.Listener {
        @Override
        public void onCues(List<Cue> cues) {
            if (subtitles != null) {
                subtitles.setCues(cues);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize aspectRatioInfo) {
            if (videoFrame != null) {
                videoFrame.setAspectRatio(
                        aspectRatioInfo.height == 0 ? 1 : (aspectRatioInfo.width * aspectRatioInfo.pixelWidthHeightRatio) / aspectRatioInfo.height);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            if (shutter != null) {
                shutter.setVisibility(GONE);
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            Player.Listener.super.onPlaybackStateChanged(state);
            if (stateChangedListener != null) {
                stateChangedListener.onStateChanged(state);
            }
            // 3: 就绪
            if (3 == state) {
                frameCover.setVisibility(GONE);
            }
            // 4: 播放结束
            if (state == 4) {
                resumePosition = -9223372036854775807L;
            }
            showController(false);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (timelineChangedListener != null) {
                timelineChangedListener.onTimelineChanged(timeline, reason);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Player.Listener.super.onPlayerError(error);
            if (playerErrorListener != null) {
                playerErrorListener.onPlayerError((ExoPlaybackException) error);
            }
        }
    }
}
