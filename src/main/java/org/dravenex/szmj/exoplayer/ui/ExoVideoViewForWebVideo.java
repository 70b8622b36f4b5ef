/*
 * Hosts an ExoPlayer in a FrameLayout for playing a URL or media item, with an on-screen control
 * view, subtitles, a system notification with a media session, and audio-focus handling. Each play
 * call releases any current player, builds a new one, binds it to the video surface, controller
 * and listener through setPlayer, then prepares the item, seeks and starts only if audio focus is
 * granted. The notification manager and media session are built once in the constructor, and the
 * player is attached to them when media is prepared. The inner ComponentListener turns player
 * events into UI updates: shutter, cover, aspect ratio, subtitles, controller state, and the
 * caller's state and error listeners. resumePosition and wasPausedBeforeFocusLoss are shared
 * between focus loss and gain, release and end of playback.
 */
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

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.video.VideoSize;

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;


import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;


import app.catalog.StyleableAttributes;

import util.PlayerUtil;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.text.Cue;
import model.MediaSource;

/**
 *适用于web视频的播放器
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ExoVideoViewForWebVideo extends FrameLayout {

    /**
     * One listener instance, so the same object that setPlayer adds to a player can later be
     * removed from it.
     */
    private final ComponentListener componentListener;
    private final AudioManager audioManager;
    private final SuperAspectRatioFrameLayout videoFrame;
    private final View shutter;
    private final View videoSurfaceView;
    private final ImageView frameCover;
    private final SubtitleView subtitleView;
    private final ExoVideoPlaybackControlViewForWebVideo controlView;

    /**
     * Null until a play call builds one, and null again after releasePlayer; the public methods
     * that use it check for null first.
     */
    private ExoPlayer player;
    private PlayerNotificationManager notificationManager;//系统通知
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;

    private boolean useController;
    private int controllerShowTimeoutMs;
    /**
     * True when playback was already paused at the moment focus was lost, so regaining focus does
     * not start it.
     */
    private boolean wasPausedBeforeFocusLoss = false;
    private int resumeWindow;
    /**
     * Position in milliseconds saved on focus loss; reset to C.TIME_UNSET on release and when
     * playback ends.
     */
    private long resumePosition;
    /**
     * Returned as the notification title by the description adapter, so a change shows the next
     * time the notification asks for it.
     */
    private String displayName = "";
    private Context context;

    public ExoVideoViewForWebVideo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults are set first and replaced by any values in the XML attributes; the layout must be
     * inflated before findViewById, and the media session is set up last, once the views exist.
     */
    public ExoVideoViewForWebVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useController = true;
        this.context = context;

        boolean useTextureView = false;
        int resizeMode = 1;//宽高比例
        int rewindMs = 5000;//快退
        int fastForwardMs = 15000;//快进
        int showTimeoutMs = 5000;//多长时间没操作，隐藏操作条
        float title_txtSize = Float.MIN_VALUE;
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            // The exoVideoView attributes are read by index, and each read falls back to the
            // default set just above.
            TypedArray a = theme.obtainStyledAttributes(attrs, StyleableAttributes.exoVideoView, 0, 0);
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
                // TypedArray must be recycled even if a read throws, hence the finally block.
                a.recycle();
            }
        }

        LayoutInflater.from(getContext()).inflate(R.layout.exo_video_view_for_web_video, this);
        componentListener = new ComponentListener();
        videoFrame = findViewById(R.id.videoFrame);
        videoFrame.setResizeMode(resizeMode);
        frameCover = findViewById(R.id.frameCover);
        shutter = findViewById(R.id.shutter);
        subtitleView = findViewById(R.id.subtitles);
        subtitleView.setUserDefaultStyle();
        subtitleView.setUserDefaultTextSize();
        controlView = findViewById(R.id.control);
        // With no attribute, Float.MIN_VALUE is passed on unchanged as the title text size.
        controlView.setTopWrapperTextSize(title_txtSize);
        // The controller starts hidden; updateControllerState shows it once a player is attached.
        controlView.hideController();
        controlView.setRewindIncrementMs(rewindMs);
        controlView.setFastForwardIncrementMs(fastForwardMs);
        controllerShowTimeoutMs = showTimeoutMs;

        // Create a surface view and insert it into the video frame layout.
        videoSurfaceView =
                useTextureView ? new TextureView(context) : new SurfaceView(context);
        videoSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the surface first among videoFrame's children, so views the layout placed
        // there are drawn over it.
        videoFrame.addView(videoSurfaceView, 0);


        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Must run before any play call, because attachMediaControls uses the notification manager
        // and connector it creates.
        initMediaSession();
    }

    /**
     * Attaches the given player to the video surface, the controller and the listeners.
     *
     * @param player The player to use.
     */
    private void setPlayer(ExoPlayer player) {
        // Passing the current player again is a no-op, so it is not re-registered or re-bound.
        if (this.player == player) {
            return;
        }
        // The old player loses the listener and the surface so it no longer draws into this view
        // or sends events here.
        if (this.player != null) {
            this.player.removeListener(componentListener);
            if (videoSurfaceView instanceof TextureView) {
                this.player.clearVideoTextureView((TextureView) videoSurfaceView);
            } else if (videoSurfaceView instanceof SurfaceView) {
                this.player.clearVideoSurfaceView((SurfaceView) videoSurfaceView);
            }
        }
        if (shutter != null) {
            // The shutter stays visible until ComponentListener.onRenderedFirstFrame hides it.
            shutter.setVisibility(VISIBLE);
        }

        this.player = player;
        // With the controller disabled, the controller keeps no player until
        // setUseController(true).
        if (useController) {
            controlView.setPlayer(player);
        }

        // The set call matches whichever surface type the constructor created.
        if (videoSurfaceView instanceof TextureView) {
            player.setVideoTextureView((TextureView) videoSurfaceView);
        } else if (videoSurfaceView instanceof SurfaceView) {
            player.setVideoSurfaceView((SurfaceView) videoSurfaceView);
        }

        player.addListener(componentListener);
        // Not forced, so the controller is shown only if playback is not running.
        updateControllerState(false);
    }

    /**
     * Needs a non-null player and a completed initMediaSession; both prepare methods call it right
     * after initializePlayer.
     */
    private void attachMediaControls() {
        notificationManager.setPlayer(player);
        mediaSessionConnector.setPlayer(player);
    }

    /**
     * The renderers, media source factory and track selector come from PlayerUtil and a default
     * selector; the new player is bound through setPlayer.
     */
    private void initializePlayer() {
        if (player != null) {
            releasePlayer();
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(getContext());
        builder.setRenderersFactory(PlayerUtil.buildRenderersFactory(getContext(), false));
        builder.setMediaSourceFactory(PlayerUtil.buildMediaSourceFactory(getContext()));

        builder.setTrackSelector(new DefaultTrackSelector(getContext()));

        ExoPlayer player = builder.build();
        player.addListener(componentListener);
        setPlayer(player);
    }

    /**
     * Sets up a notification whose only actions are play and pause, with the title taken from
     * displayName, and an active media session whose token the notification uses; players are
     * attached later.
     */
    private void initMediaSession() {
        if (getContext() == null) return;
        //Set up MediaSession system notification
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(getContext(), 1001, "ExoVideoViewChannelId");
        // With a channel name the builder creates the notification channel (Android 8 and later).
        builder.setChannelNameResourceId(R.string.playback_channel_name);
        builder.setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public String getCurrentContentTitle(Player player) {
                return displayName;
            }

            @Override
            @Nullable
            public String getCurrentContentText(Player player) {
                return "";
            }

            @Override
            public CharSequence getCurrentSubText(Player player) {
                return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
            }

            @Override
            @Nullable
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                return null;
            }

            @Override
            @Nullable
            public PendingIntent createCurrentContentIntent(Player player) {
                return null;
            }
        });
        builder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {

            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {

            }
        });
        notificationManager = builder.build();
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseRewindAction(false);
        notificationManager.setUsePlayPauseActions(true);
        // The session is made active at once and released in onDetachedFromWindow.
        mediaSession = new MediaSessionCompat(getContext(), "szmj_v01");
        mediaSession.setActive(true);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
    }

    // AudioFocus management

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A loss, transient or permanent, pauses; a gain may resume.
            switch (focusChange) {
                // A loss, transient or permanent, and a gain are handled; any other focus change
                // falls through with no action.
                case AudioManager.AUDIOFOCUS_LOSS:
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
        // True only when focus is granted; prepare leaves the player paused if it is refused, even
        // with autoPlay set.
        return audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Repeat mode 2 is ExoPlayer's REPEAT_MODE_ALL, so the single item loops; C.TIME_UNSET as
     * position starts from 0. Here the seek comes before prepare.
     */
    private void prepareMediaSource(MediaSource mediaSource, boolean autoPlay, long position) {
        player.setRepeatMode(2);
        attachMediaControls();
        // Only the string from mediaSource.getUrl() is used, parsed and wrapped the same way
        // play(String) does.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mediaSource.getUrl()));
        player.setMediaItem(mediaItem);
        // -9223372036854775807 is ExoPlayer's C.TIME_UNSET; for example position 30000 seeks to 30
        // s, and TIME_UNSET seeks to 0.
        if (position != -9223372036854775807L) {
            player.seekTo(position);
        } else {
            player.seekTo(0L);
        }

        player.prepare();
        // requestAudioFocus runs first, so focus is requested even when autoPlay is false.
        if (requestAudioFocus() && autoPlay) {
            player.setPlayWhenReady(true);
        } else {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Same steps as prepareMediaSource with the MediaItem used directly, except that prepare runs
     * before the seek.
     */
    private void prepareMediaItem(MediaItem mediaItem, boolean autoPlay, long position) {
        player.setRepeatMode(2);
        attachMediaControls();
        player.setMediaItem(mediaItem);
        player.prepare();
        if (position != -9223372036854775807L) {
            player.seekTo(position);
        } else {
            player.seekTo(0L);
        }

        if (requestAudioFocus() && autoPlay) {
            player.setPlayWhenReady(true);
        } else {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Saves the position only if the player was going to play, and records whether it was already
     * paused so resumeOnFocusGain leaves a user pause alone.
     */
    public void pauseOnFocusLoss() {
        if (player == null) {
            return;
        }
        if (player.getPlayWhenReady()) {
            resumePosition = player.getCurrentPosition();
            player.setPlayWhenReady(false);
            wasPausedBeforeFocusLoss = false;
        } else {
            wasPausedBeforeFocusLoss = true;
        }
    }

    /**
     * Does nothing if playback is already on or was paused before the loss; otherwise it steps
     * back half a second and plays, e.g. a saved 2000 ms seeks to 1500 ms and a saved 300 ms seeks
     * to 0.
     */
    public void resumeOnFocusGain() {
        if (player == null) {
            return;
        }
        if (player.getPlayWhenReady()) {
            return;
        }
        if (!wasPausedBeforeFocusLoss) {
            player.seekTo(resumePosition - 500 >= 0 ? resumePosition - 500 : 0);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * The setters that follow pass values to the control view and do nothing when it is null.
     */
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

    /**
     * Stored for ComponentListener.onPlayerError; null removes it.
     */
    public void setOnExoPlayerPlayerError(ExoVideoViewForWebVideo.PlayerErrorListener listener) {
        playerErrorListener = listener;
    }

    /**
     * Stored for ComponentListener.onPlaybackStateChanged; null removes it.
     */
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
        // An unchanged value returns early; disabling hides the controller and detaches the player
        // from it, enabling attaches the current player, which may be null.
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (useController) {
            controlView.setPlayer(player);
        } else {
            controlView.hideController();
            controlView.setPlayer(null);
        }
    }

    public View getVideoSurfaceView() {
        return videoSurfaceView;
    }

    public ExoPlayer getPlayer() {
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
        // Applied only while playing; updateControllerState sets a timeout of 0 otherwise.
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

    /**
     * Also sets the notification title, which getCurrentContentTitle reads from this field.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        if (controlView != null) {
            controlView.setDisplayName(displayName);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // While the controller is in use, every key event goes to it, not to this view's children.
        return useController ? controlView.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a press (ACTION_DOWN) with a player and controller toggles the controller; other
        // touches are not consumed.
        if (!useController || player == null || ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controlView.isControllerVisible()) {
            controlView.hideController();
        } else {
            // Forced, so the controller appears even while playing, with the running timeout.
            updateControllerState(true);
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(@NonNull MotionEvent ev) {
        // Any trackball event shows the controller, without toggling it.
        if (!useController || player == null) {
            return false;
        }
        updateControllerState(true);
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // A SurfaceView gets the same visibility as this view; a TextureView is left as it is.
        if (videoSurfaceView instanceof SurfaceView) {
            videoSurfaceView.setVisibility(visibility);
        }
    }

    /**
     * While playing, the controller hides after controllerShowTimeoutMs; while idle, ended or
     * paused its timeout is 0 and it is always shown. showIt is computed before the timeout
     * changes: a controller pinned by a 0 timeout is shown again when play starts, e.g. paused,
     * visible with 0, then play gives timeout 5000 and showController.
     */
    private void updateControllerState(boolean showControllerForced) {
        if (useController && player != null) {
            int playbackState = player.getPlaybackState();
            // states 1 and 4: idle and ended
            boolean playing = playbackState != 1 && playbackState != 4
                    && player.getPlayWhenReady();
            boolean showIt = controlView.isControllerVisible()
                    && controlView.getShowTimeoutMs() <= 0;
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

    /**
     * The session is released here and not recreated, so a view that is detached and attached
     * again keeps the released session.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Audio focus and the media session, made with the view, end on detach; the player is not
        // released here.
        audioManager.abandonAudioFocus(audioFocusListener);
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    /**
     * Called from releasePlayer so the notification and session no longer refer to a released
     * player.
     */
    void clearMediaControls() {
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
        }
    }

    /**
     * The window index is saved and the position reset before release; the media controls are
     * cleared even when no player exists.
     */
    public void releasePlayer() {
        if (player != null) {
            resumeWindow = player.getCurrentWindowIndex();
            resumePosition = -9223372036854775807L;
            player.release();
            player = null;
        }
        clearMediaControls();
    }

    /**
     * Reports the intent to play, so it is true while buffering with playWhenReady set and false
     * after release.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    //play url
    public boolean play(String url) {
        // Autoplay from the start; C.TIME_UNSET means no resume position.
        return play(MediaItem.fromUri(Uri.parse(url)), true, -9223372036854775807L);
    }

    public boolean play(MediaSource mediaSource) {
        return play(mediaSource, true, -9223372036854775807L);
    }

    /**
     * Each call builds a new player, so any state on the old one (listeners, tracks, position) is
     * lost; it always returns true.
     */
    public boolean play(MediaSource mediaSource, boolean autoPlay, long position) {
        releasePlayer();
        initializePlayer();
        prepareMediaSource(mediaSource, autoPlay, position);
        return true;
    }

    public boolean play(MediaItem mediaItem, boolean autoPlay, long position) {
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
        void onPlayerError(ExoPlaybackException error);
    }

    /**
     * 时间线监听器
     */
    public interface TimelineChangeListener {
    }

    /**
     * Most callbacks only call the default; the ones with bodies drive the shutter, cover, aspect
     * ratio, controller, subtitles and the caller's listeners.
     */
    private final class ComponentListener implements Player.Listener {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {//player.eventListener
            Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onTracksChanged(Tracks trackGroups) {//player.eventListener
            Player.Listener.super.onTracksChanged(trackGroups);
        }

        @Override
        public void onRenderedFirstFrame() {
            if (shutter != null) {
                shutter.setVisibility(GONE);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {//player.eventListener
            Player.Listener.super.onVideoSizeChanged(videoSize);
            if (videoFrame != null) {
                // When the height is 0 the ratio falls back to 1 rather than dividing by it.
                videoFrame.setAspectRatio(videoSize.height == 0 ? 1 : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        /**
         * The caller's listener sees each state before the view reacts; state 3 (ready) hides the
         * cover frame, and state 4 (ended) clears the resume position.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {//player.eventListener
            Player.Listener.super.onPlaybackStateChanged(playbackState);
            if (playerStateListener != null) {
                playerStateListener.onPlayerStateChanged(playbackState);
            }
            if (3 == playbackState) {
                frameCover.setVisibility(GONE);
            }
            if (playbackState == 4) {
                resumePosition = -9223372036854775807L;
            }
            // Ending or pausing playback brings the controller back with no timeout.
            updateControllerState(false);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackState) {//player.eventListener
            Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackState);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {//player.eventListener
            Player.Listener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onIsPlayingChanged(boolean shuffleModeEnabled) {//player.eventListener
            Player.Listener.super.onIsPlayingChanged(shuffleModeEnabled);
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {//player.eventListener
            Player.Listener.super.onPlayerErrorChanged(error);
        }

        @Override
        public void onPlayerError(PlaybackException error) {//player.eventListener
            Player.Listener.super.onPlayerError(error);
            // The cast assumes every error reported here is an ExoPlaybackException.
            if (playerErrorListener != null) playerErrorListener.onPlayerError((ExoPlaybackException) error);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {//player.eventListener
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {//player.eventListener

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }

        @Override
        public void onCues(List<Cue> cues) {
            // Each list replaces the cues on screen; an empty list clears the subtitles.
            if (subtitleView != null) {
                subtitleView.setCues(cues);
            }//字幕信息
        }

    }
}
