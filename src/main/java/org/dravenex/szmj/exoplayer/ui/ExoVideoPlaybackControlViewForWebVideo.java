/*
 * An on-screen controller for an ExoPlayer: it inflates its own layout with a top bar (names,
 * clock with buffered percentage, battery) and a bottom bar (play/pause, times, seek bar), and
 * hides both bars after a timeout. ComponentListener receives player events, seek bar drags and
 * clicks, and routes them into updateAll, updateProgress, showController and hideController.
 * Touches on the center area go through handleTouch, which commits each drag to volume, brightness
 * or seek and keeps that choice in gestureState until the next touch-down. Attaching registers the
 * minute-tick receiver, fetches the AudioManager and resumes a pending hide; detaching undoes
 * these and can switch system brightness back to automatic. While the player is neither idle nor
 * ended, the progress refresh re-posts itself about once a second.
 */
package org.dravenex.szmj.exoplayer.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.s401.szmj.R;
import org.dravenex.szmj.exoplayer.widget.BatteryLevelView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import app.catalog.StyleableAttributes;

import utils.DensityUtil;

public class ExoVideoPlaybackControlViewForWebVideo extends FrameLayout {

    /** Marker for an unset time, as reported by the player. */
    private static final long TIME_UNSET = C.TIME_UNSET;

    /**
     * Values for gestureState. Once a gesture handler stores one of the non-zero values, the other
     * handlers return early until ACTION_DOWN resets the state to GESTURE_NONE.
     */
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_VOLUME = 1;
    private static final int GESTURE_BRIGHTNESS = 2;
    private static final int GESTURE_SEEK = 3;

    final boolean controllerEnabled = true;
    private FinishListener finishListener;
    /**
     * Receives the request for write-settings permission; doBrightnessTouch calls it, so it must
     * be set before a brightness gesture on API 23+ when the permission is missing.
     */
    PermissionListener permissionListener;
    /**
     * After a permission request, every later brightness move is ignored because the count is then
     * above 1; onWindowFocusChanged clears both fields when the window regains focus.
     */
    boolean permissionRequested = false;
    int brightnessTouchCount = 0;

    public interface VisibilityListener {
    }

    public interface PermissionListener {
        void requestWriteSettings();
    }

    public interface ShowControlListener {
    }

    public interface OrientationChangeListener {
    }

    /**
     * Notified when the return button is clicked; the click is ignored while this is null.
     */
    public interface FinishListener {
        void onClick(View v);
    }

    /**
     * Kept in a field so that removeCallbacks cancels exactly the instance that updateProgress
     * posted.
     */
    private final Runnable updateProgressAction = this::onProgressTick;

    /**
     * Registered only while attached, so the clock text refreshes once a minute during that time.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_TIME_TICK)) {
                updateClock();
            }
        }
    };
    /**
     * One scratch window is reused by every timeline query, and each getWindow call overwrites its
     * fields.
     */
    private final Timeline.Window window;

    /**
     * Writes into formatBuilder; formatTime empties the builder before each use, otherwise every
     * result would be appended to the previous ones.
     */
    private final Formatter formatter;
    private final StringBuilder formatBuilder;
    private final ComponentListener componentListener;

    private RelativeLayout topWrapper;
    private BatteryLevelView batteryLevelView;
    private TextView displayName;
    private TextView programName;
    private TextView nextProgramName;
    private TextView localTime;
    private FrameLayout centerContentWrapper;
    private ProgressBar loadingProgressBar;
    private TextView centerInfo;
    private LinearLayout bottomWrapper;
    private LinearLayout controllerWrapper;
    private ImageButton playButton;
    private TextView currentTime;
    private SeekBar videoProgress;
    private TextView endTime;
    private ImageButton returnButton;

    private ExoPlayer player;

    /**
     * Posted by scheduleHide and onAttachedToWindow, and removed again by hideController,
     * onDetachedFromWindow and the start of a seek bar drag.
     */
    private final Runnable hideAction;
    /**
     * Uptime deadline for the pending hide, or TIME_UNSET when none is pending. It survives
     * detaching, so onAttachedToWindow can post the time that remains.
     */
    private long hideAtMs;
    private boolean isAttached;
    /**
     * True while the seek bar is being dragged; updateProgress then leaves the current-time text
     * alone.
     */
    private boolean dragging;
    private OrientationEventListener orientationListener;
    private int orientationState = -1;
    private int rewindIncrementMs;
    private int fastForwardIncrementMs;
    private int showTimeoutMs;
    private AudioManager audioManager;
    private boolean portrait = true;

    public ExoVideoPlaybackControlViewForWebVideo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoVideoPlaybackControlViewForWebVideo(
            Context context,
            AttributeSet attrs,
            int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        hideAction = this::onHideTimeout;

        // Defaults are a 5 s rewind, a 15 s fast forward and a 5 s auto-hide; the XML attributes
        // below can override each one.
        rewindIncrementMs = 5000;
        fastForwardIncrementMs = 15000;
        showTimeoutMs = 5000;

        if (attrs != null) {
            // Index 1 holds the rewind step, index 0 the fast-forward step and index 2 the
            // timeout. The finally block recycles the array even if a read throws.
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.exoVideoPlaybackControlView, 0, 0);
            try {
                rewindIncrementMs = ta.getInt(1, rewindIncrementMs);
                fastForwardIncrementMs = ta.getInt(0, fastForwardIncrementMs);
                showTimeoutMs = ta.getInt(2, showTimeoutMs);
            }
            finally {
                ta.recycle();
            }
        }

        /* Prepare to format times. */
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        window = new Timeline.Window();

        /* Setup listeners. */
        componentListener = new ComponentListener();

        // Inflation must come first, because findViews looks up ids in the inflated layout and
        // setListeners needs the views that findViews found.
        LayoutInflater.from(context).inflate(R.layout.exo_playback_control_view_web_video, this);

        /* Setup child views. */
        findViews();
        setListeners();
        initOrientationListener();

        showStatusViews();

        /* Update initial display after inflation. */
        updateClock();
    }

    /**
     * Only an Activity context has a window to change; otherwise nothing happens. The value is a
     * 0–1 fraction that overrides the system level for this window only.
     */
    private void setWindowBrightness(float brightness) {
        if (!(getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) getContext();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Builds "position / duration" and colours the part before the slash with the theme's
     * colorAccent. For example, progress 65,000 with duration 3,725,000 gives "01:05 / 1:02:05",
     * and the accent covers "01:05 ".
     */
    private CharSequence buildDurationText(long progress) {
        ExoPlayer player = this.player;
        long duration = player == null ? 0 : player.getDuration();
        String s = formatTime(progress) + " / " + formatTime(duration);
        int end = s.indexOf("/");
        SpannableString spannable = new SpannableString(s);

        TypedValue colorAccent = new TypedValue();
        Context context = getContext();
        TypedArray arr = context.obtainStyledAttributes(colorAccent.data, new int[] { R.attr.colorAccent });
        // If the attribute is missing, the colour falls back to 0.
        int color = arr.getColor(0, 0);
        arr.recycle();

        spannable.setSpan(new ForegroundColorSpan(color), 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * The icon is drawn above the text; the text colour is not changed here.
     */
    private void showSeekInfo(long progress, @DrawableRes int iconId) {
        centerInfo.setVisibility(View.VISIBLE);
        centerInfo.setText(buildDurationText(progress));
        Drawable drawable = ContextCompat.getDrawable(getContext(), iconId);
        centerInfo.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * Used by the volume and brightness gestures; the text is forced to white and the icon is
     * drawn above it.
     */
    private void showCenterMessage(String displayText, @DrawableRes int iconId) {
        centerInfo.setVisibility(View.VISIBLE);
        centerInfo.setText(displayText);
        centerInfo.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        Drawable drawable = ContextCompat.getDrawable(getContext(), iconId);
        centerInfo.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    private void showStatusViews() {
        controllerWrapper.setVisibility(View.VISIBLE);
        localTime.setVisibility(View.VISIBLE);
        batteryLevelView.setVisibility(View.VISIBLE);
    }

    /**
     * Rounds to the nearest second and shows hours only when there are any. For example, 59,600 ms
     * gives 60 s, which prints as "01:00", and 3,725,000 prints as "1:02:05". TIME_UNSET prints as
     * zero. The method shares formatBuilder, so it must only be called on one thread.
     */
    private String formatTime(long time) {
        long d = time;
        if (time == TIME_UNSET) {
            d = 0;
        }

        long totalSeconds = (d + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes,
                        seconds).toString()
            : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Unregister receivers.
     */
    private void unregisterTimeTickReceiver() {
        // Paired with registerTimeTickReceiver; the two run only from the detach and attach
        // callbacks.
        getContext().unregisterReceiver(timeTickReceiver);
    }

    /**
     * Update the button, seekbar and timers.
     */
    private void updateAll() {
        // The play icon, the seek enablement and the progress each return early while the
        // controller is hidden or detached.
        updatePlayPauseButton();
        updateSeekEnabled();
        updateProgress();
    }

    /**
     * The seek bar is enabled under the same test isSeekable makes: a non-empty timeline and the
     * flag read from the current window.
     */
    private void updateSeekEnabled() {
        // Nothing is drawn while hidden or detached; showController, showControlsNoTimeout and
        // onAttachedToWindow call updateAll again once that changes.
        if (!isControllerVisible() || !isAttached) {
            return;
        }

        boolean enableSeeking = false;
        boolean enableFastforward = false;
        ExoPlayer player = this.player;
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        if (timeline != null && !timeline.isEmpty()) {
            if (player != null) {
                int windowIndex = player.getCurrentWindowIndex();
                timeline.getWindow(windowIndex, window);
                enableSeeking = window.isSeekable;
                enableFastforward = windowIndex < timeline.getWindowCount() - 1
                    || window.isDynamic;
            }
        }

        if (videoProgress != null) {
            videoProgress.setEnabled(enableSeeking);
        }
    }

    /**
     * The icon follows playWhenReady, not whether frames are advancing, so a player that is
     * buffering with playWhenReady set already shows pause.
     */
    private void updatePlayPauseButton() {
        if (!isControllerVisible() || !isAttached) {
            return;
        }

        boolean shouldShowPauseButton = player != null && player.getPlayWhenReady();
        Resources res = getResources();
        String desc = res.getString(shouldShowPauseButton
            ? R.string.exo_controls_pause_description
                : R.string.exo_controls_play_description);
        playButton.setContentDescription(desc);

        playButton.setImageResource(shouldShowPauseButton ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
    }

    /**
     * Position read by the most recent updateProgress; onIsPlayingChanged compares it with the
     * current position to see whether playback has advanced.
     */
    private long lastPosition = -1L;
    /**
     * Refreshes the times, the thumb and the buffered bar, then re-posts itself through
     * updateProgressAction until the player is idle or ended, or until the controller is hidden or
     * detached.
     */
    private void updateProgress() {
        if (!isControllerVisible() || !isAttached) {
            return;
        }

        ExoPlayer player = this.player;
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        lastPosition = position;

        endTime.setText(formatTime(duration));
        if (!dragging) {
            currentTime.setText(formatTime(position));
        }

        // Media that cannot be seeked keep the thumb at the full 1000 of the bar's range; seekable
        // media map the position onto 0–1000.
        int progress = isSeekable() ? getProgressFromPosition(position) : 1000;
        videoProgress.setProgress(progress);

        long bufferedPosition = player != null ? player.getBufferedPosition() : 0;
        videoProgress.setSecondaryProgress(getProgressFromPosition(bufferedPosition));

        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);
        // Schedule an update unless the player is idle (1) or ended (4).
        int playbackState = player == null ? 1 : player.getPlaybackState();
        if (playbackState != 1 && playbackState != 4) {
            long delayMs;
            // Align updates to whole seconds while playing in the ready state (3).
            if (player.getPlayWhenReady() && playbackState == 3) {
                // At position 12,340 ms the next tick is 660 ms away and lands on 13,000. At
                // 12,850 the gap would be 150, so 1,150 is used instead, which keeps every delay
                // at 200 ms or more.
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    /**
     * Shows HH:mm, followed by the buffered percentage once a player is set, for example "14:05
     * 37%"; %2d pads single digits with a space.
     */
    private void updateClock() {
        String local = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        final String nowText;
        if (player != null) {
            String payload = String.format(Locale.getDefault(), "%2d%%", player.getBufferedPercentage());
            nowText = new StringBuilder(local).append("  ").append(payload).toString();
        } else {
            nowText = local;
        }
        localTime.setText(nowText);
    }

    @DrawableRes
    private int getBrightnessIconRes(int brightness) {
        if (brightness <= 15) {
            return R.drawable.ic_brightness_1_white_36dp;
        } else if (brightness <= 30) {
            return R.drawable.ic_brightness_2_white_36dp;
        } else if (brightness <= 45) {
            return R.drawable.ic_brightness_3_white_36dp;
        } else if (brightness <= 60) {
            return R.drawable.ic_brightness_4_white_36dp;
        } else if (brightness <= 75) {
            return R.drawable.ic_brightness_5_white_36dp;
        } else if (brightness <= 90) {
            return R.drawable.ic_brightness_6_white_36dp;
        }
        return R.drawable.ic_brightness_7_white_36dp;
    }

    /**
     * Removing the old callback first keeps at most one hide queued. The deadline is recorded even
     * while detached and is posted later by onAttachedToWindow. A non-positive timeout clears the
     * deadline, so the controls stay up.
     */
    private void scheduleHide() {
        removeCallbacks(hideAction);

        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (isAttached) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            hideAtMs = TIME_UNSET;
        }
    }

    /**
     * Stays true until applySystemBrightness gets past its permission check; detaching after a
     * switch to manual mode sets it back to true.
     */
    private boolean shouldSaveBrightness = true;
    /**
     * System level as a 0–1 fraction, captured when automatic mode was switched off, or -1 when no
     * switch is outstanding; onDetachedFromWindow treats a value of 0 or more as the signal to
     * restore automatic mode.
     */
    private float savedBrightness = -1;
    /**
     * Turns the window's BRIGHTNESS_OVERRIDE_NONE into a concrete level so later deltas start from
     * a real value. In automatic system mode it switches the system to manual until the view is
     * detached and keeps the system level in savedBrightness. Without write permission it returns
     * before touching the window, and shouldSaveBrightness stays true so the next gesture retries.
     */
    private void applySystemBrightness() {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        float brightness = lp.screenBrightness;
        if (brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            // A window with no override starts from 0.6; in manual system mode this default is
            // then replaced by the real system setting.
            brightness = 0.6f;
        }

        try {
            int mode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {

                if (!DensityUtil.canWriteSettings(activity)) {
                    return;
                }
                // switch to manual brightness and remember the system brightness
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // The setting is stored on a 0–255 scale, so dividing by 255 gives the window's
                // 0–1 scale; for example, 153 becomes 0.6.
                savedBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            } else if (brightness == 0.6f) {
                // Reached only when the window had no override and the system is in manual mode;
                // for example, a system value of 204 gives 0.8.
                brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            }
        } catch (Settings.SettingNotFoundException e) { }
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
        shouldSaveBrightness = false;
    }

    /**
     * Starts a fade-out, then removes the view from layout; called on ACTION_UP after any
     * committed gesture.
     */
    private void hideCenterInfo() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        centerInfo.startAnimation(animation);
        centerInfo.setVisibility(GONE);
    }

    private void setListeners() {
        displayName.setOnClickListener(componentListener);
        centerContentWrapper.setOnClickListener(componentListener);
        // The touch listener runs before the click listener. When handleTouch returns false
        // because no gesture was committed, the view still sees the tap as a click and
        // ComponentListener toggles the controls.
        centerContentWrapper.setOnTouchListener((view, event) -> onRootTouch(view, event));
        // A range of 1000 matches the scale used by getProgressFromPosition and
        // getPositionFromProgress.
        videoProgress.setMax(1000);
        videoProgress.setOnSeekBarChangeListener(componentListener);
        playButton.setOnClickListener(componentListener);
        returnButton.setOnClickListener(componentListener);
    }

    // audio service
    private void initVolume() {
        // Called on every attach. maxVolume becomes the divisor for the volume percentage and the
        // range that drag distance is scaled to.
        audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void onProgressTick() {
        updateProgress();
    }

    private boolean onRootTouch(View v, MotionEvent event) {
        return handleTouch(event);
    }
    private void onHideTimeout() {
        hideController();
    }

  /**
   * Both bars change together; isControllerVisible reads only the top one.
   */
  private void setControlsVisibility(int visibility) {
    topWrapper.setVisibility(visibility);
    bottomWrapper.setVisibility(visibility);
  }

    /**
     * Inverse of getProgressFromPosition. For example, progress 250 with a duration of 600,000 ms
     * gives 150,000 ms, and an unknown duration gives 0.
     */
    private long getPositionFromProgress(int progress) {
        // Unpack the progress value.
        ExoPlayer player = this.player;
        long duration = player == null ? TIME_UNSET : player.getDuration();
        if (duration == TIME_UNSET)
            duration = 0;

        return duration * progress / 1000;
    }

    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(getContext()) {
            @Override public void onOrientationChanged(int rotation) {
            }
        };

        // Enabled here and again on every attach, and disabled on detach.
        orientationListener.enable();
    }

    /**
     * Does nothing when no player is set.
     */
    private void seekTo(long positionMs) {
        ExoPlayer player = this.player;
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /**
     * Needs a non-null player, which dispatchKeyEvent ensures. A non-positive increment disables
     * it, and the target is clamped to the duration when the duration is known.
     */
    private void fastForward() {
        if (fastForwardIncrementMs <= 0) {
            return;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition() + fastForwardIncrementMs;
        // With position 590,000, an increment of 15,000 and a duration of 600,000, the seek goes
        // to 600,000 rather than 605,000.
        seekTo(duration == TIME_UNSET ? position : Math.min(position, duration));
    }

    /**
     * Every id must exist in the inflated layout; the fields are read later without null checks,
     * apart from videoProgress in updateSeekEnabled.
     */
    private void findViews() {
        topWrapper = findViewById(R.id.topWrapper);
        batteryLevelView = findViewById(R.id.batteryLevelView);
        displayName = findViewById(R.id.displayName);
        programName = findViewById(R.id.programName);
        nextProgramName = findViewById(R.id.nextProgramName);
        localTime = findViewById(R.id.localTime);
        centerContentWrapper = findViewById(R.id.centerContentWrapper);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        centerInfo = findViewById(R.id.centerInfo);
        bottomWrapper = findViewById(R.id.bottomWrapper);
        controllerWrapper = findViewById(R.id.controllerWrapper);
        playButton = findViewById(R.id.play);
        currentTime = findViewById(R.id.currentTime);
        videoProgress = findViewById(R.id.videoProgress);
        endTime = findViewById(R.id.endTime);
        returnButton = findViewById(R.id.ibReturn);
    }

    private void previous() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return;
        }

        int windowIndex = player.getCurrentWindowIndex();
        timeline.getWindow(windowIndex, window);
        // Within the first 3000 ms, or under the window condition, this goes to the previous
        // window; otherwise it restarts the current one. At 2,500 ms in window 2 it goes to window
        // 1; at 10,000 ms it seeks to 0.
        if (windowIndex > 0 && (player.getCurrentPosition() <= 3000 ||
            (window.isDynamic && !window.isSeekable))) {
            // Uses the earlier window's default start position rather than position 0.
            player.seekToDefaultPosition(windowIndex - 1);
        } else {
            player.seekTo(0);
        }
    }

    /**
     * Needs a non-null player, which dispatchKeyEvent ensures. In the last window, only a dynamic
     * window jumps to its own default position; otherwise nothing happens.
     */
    private void next() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return;
        }

        int windowIndex = player.getCurrentWindowIndex();
        if (windowIndex < timeline.getWindowCount() - 1) {
            player.seekToDefaultPosition(windowIndex + 1);
        } else if (timeline.getWindow(windowIndex, window, 0).isDynamic) {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Same test as updateSeekEnabled, but returned instead of applied; doSeekTouch and
     * updateProgress use it.
     */
    private boolean isSeekable() {
        boolean seekable = false;
        ExoPlayer player = this.player;
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        if (timeline != null && !timeline.isEmpty()) {
            if (player != null) {
                int windowIndex = player.getCurrentWindowIndex();
                timeline.getWindow(windowIndex, window);
                seekable = window.isSeekable;
            }
        }
        return seekable;
    }

    /**
     * Maps a position onto 0–1000 of the duration; for example, 150,000 ms of 600,000 gives 250.
     * An unknown or zero duration gives 0, and the multiplication by 1000 happens in long
     * arithmetic before the int cast.
     */
    private int getProgressFromPosition(long position) {
        ExoPlayer player = this.player;
        long duration = player == null ? TIME_UNSET : player.getDuration();
        if (duration == TIME_UNSET)
            duration = 0;

        return (duration == TIME_UNSET || duration == 0) ? 0 : (int) (position * 1000 / duration);
    }

    /**
     * Adds delta to the window level and clamps the result to 0.01–1; for example, 0.6 with a
     * delta of -0.7 becomes 0.01 and shows as 1%.
     */
    private void adjustBrightness(float delta) {
        if (!(getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) getContext();
        float brightness = Math.min(Math.max(activity.getWindow().getAttributes().screenBrightness + delta, 0.01f), 1f);
        setWindowBrightness(brightness);
        int percent = Math.round(brightness * 100f);
        showCenterMessage(getContext().getString(R.string.brightness_changing, percent), getBrightnessIconRes(percent));
    }

    /**
     * Registered against the view's context, and unregistered on detach.
     */
    private void registerTimeTickReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        getContext().registerReceiver(timeTickReceiver, filter);
    }

    /**
     * Needs a non-null player, which dispatchKeyEvent ensures. The target is clamped at 0, so
     * 3,000 ms minus the 5,000 default seeks to 0.
     */
    private void rewind() {
        if (rewindIncrementMs <= 0) {
            return;
        }

        seekTo(Math.max(player.getCurrentPosition() - rewindIncrementMs, 0));
    }

    /**
     * On API 23+ without write permission, the first move only asks the PermissionListener.
     * Otherwise the method claims the brightness gesture, turns the window override into a real
     * level once, and changes it by the vertical move as a fraction of the shorter screen side:
     * dragging up by 10% of that side adds 0.1.
     */
    private void doBrightnessTouch(float distance) {
        System.out.println(" --> EVPCVFWV doBrightnessTouch count = " + (++brightnessTouchCount));
        if (permissionRequested && brightnessTouchCount > 1) {
            return;
        }

        if (!permissionRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getContext().getApplicationContext())) {
                permissionRequested = true;
                permissionListener.requestWriteSettings();
                return;
            }
        }

        if (gestureState != GESTURE_NONE && gestureState != GESTURE_BRIGHTNESS) {
            return;
        }
        gestureState = GESTURE_BRIGHTNESS;
        if (shouldSaveBrightness) {
            applySystemBrightness();
        }
        gestureState = GESTURE_BRIGHTNESS;
        adjustBrightness(-distance / screenMinSize);
    }

    private int maxVolume;
    /**
     * Sets the volume silently first, and sets it again with FLAG_SHOW_UI only when the stream did
     * not take the value. The percentage uses the requested level, so 7 of 15 shows 46%, while the
     * mute icon goes by the level read back.
     */
    private void setStreamVolume(int volume, boolean increase) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume != current) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
        gestureState = GESTURE_VOLUME;

        int percent = volume * 100 / maxVolume;
        int iconID;
        if (current == 0) {
            iconID = R.drawable.ic_volume_mute_white_36dp;
        } else if (increase) {
            iconID = R.drawable.ic_volume_up_white_36dp;
        } else {
            iconID = R.drawable.ic_volume_down_white_36dp;
        }
        showCenterMessage(getContext().getString(R.string.volume_changing, percent), iconID);
    }

    /**
     * Raw coordinates of the last handled point, reset to -1 between touches; handleTouch treats
     * -1 as having no earlier point.
     */
    private float touchLastX = -1;
    private float touchLastY = -1;
    private boolean pendingSeek = false;
    /**
     * The gesture is a horizontal distance in centimetres. The jump grows with its fourth power
     * plus a 3 s base and is divided by coef; for example, 4 cm with coef 1 gives 0.5^4 × 600,000
     * + 3,000 = 40,500 ms forward. Moves pass seek=false and only show a preview; ACTION_UP passes
     * true to seek.
     */
    private void doSeekTouch(int coef, float gesture, boolean seek) {
        if (coef == 0) {
            coef = 1;
        }
        // Ignore tiny gestures and media that cannot be seeked
        if (Math.abs(gesture) < 1 || !isSeekable())
            return;

        if (gestureState != GESTURE_NONE && gestureState != GESTURE_SEEK) {
            return;
        }
        gestureState = GESTURE_SEEK;

        long duration = player.getDuration();
        long currentPosition = player.getCurrentPosition();
        int progress = (int) (Math.signum(gesture) * (Math.pow(gesture / 8f, 4) * 600000 + 3000) / coef);

        // Keeps the target inside 0..duration; at 590,000 of 600,000, a +40,500 jump becomes
        // +10,000.
        if (progress > 0 && (currentPosition + progress)> duration)
            progress = (int) (duration - currentPosition);
        if (progress < 0 && (currentPosition + progress) < 0)
            progress = (int) -currentPosition;

        // Only a known positive duration gives a target worth seeking to or showing.
        if (seek && duration > 0) {
            seekTo(currentPosition + progress);
        }

        if (duration > 0)
            showSeekInfo(currentPosition + progress, (progress > 0) ? R.drawable.ic_fast_forward_white_36dp : R.drawable.ic_fast_rewind_white_36dp);
    }

    // gesture touch
    private float startVolume;
    private int gestureState = GESTURE_NONE;
    private float touchDownY;
    /**
     * Computed on the first touch from the display metrics and kept after that.
     */
    private int screenMinSize = 0;
    /**
     * startVolume is a float, so fractional steps add up across moves. Moving up the whole shorter
     * side adds maxVolume; for example, with a maximum of 15 and a side of 1080 px, a move of -108
     * px adds 1.5. The level is clamped to 0..maxVolume, and comparing it with the previous whole
     * level picks the up or down icon.
     */
    private void doVolumeTouch(float distance) {
        if (gestureState != GESTURE_NONE && gestureState != GESTURE_VOLUME) {
            return;
        }
        int old = (int) startVolume;
        gestureState = GESTURE_VOLUME;
        float gesture = -(distance / screenMinSize * maxVolume);
        startVolume += gesture;
        int index = (int) Math.min(Math.max(startVolume, 0), maxVolume);
        if (gesture == 0) return;
        setStreamVolume(index, index > old);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /**
     * Only key-down events with a player set are handled. Media keys and D-pad left/right drive
     * playback, show the controller and return true; any other key returns false without reaching
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        ExoPlayer player = this.player;
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                fastForward();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND: {
                rewind();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                fastForward();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                rewind();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                player.setPlayWhenReady(!player.getPlayWhenReady());
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                player.setPlayWhenReady(true);
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                player.setPlayWhenReady(false);
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                next();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                previous();
                break;
            }
            default: {
                return false;
            }
        }

        showController();
        return true;
    }

    /**
     * Sets isAttached before updateAll, because every update returns early while detached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        orientationListener.enable();
        registerTimeTickReceiver();
        initVolume();
        // A hide scheduled while detached resumes with the remaining delay, or hides at once when
        // the deadline has already passed.
        if (hideAtMs != TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hideController();
            } else {
                postDelayed(hideAction, delayMs);
            }
        }
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        audioManager = null;
        orientationListener.disable();
        unregisterTimeTickReceiver();
        // Pending callbacks are removed so nothing runs on the detached view; hideAtMs is kept for
        // the next attach.
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        // The first brightness gesture switched the system from automatic to manual brightness;
        // leaving gives the automatic mode back, and the next gesture saves it again.
        if (savedBrightness >= 0 && DensityUtil.canWriteSettings((Activity) getContext())) {
            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            savedBrightness = -1;
            shouldSaveBrightness = true;
        }
    }

    /**
     * Regaining focus clears the permission flag and the touch count, so the next brightness
     * gesture checks the permission again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            permissionRequested = false;
            brightnessTouchCount = 0;
        }
    }

    public void setDisplayName(String text) {
        displayName.setText(text);
    }

    /**
     * Sets the duration in milliseconds for which the player will fast forward
     * when the fast forward key is pressed or a key associated with an ordinal fast forward
     * command is pressed (eg: {@link KeyEvent#KEYCODE_MEDIA_FAST_FORWARD}).
     * The duration may be set to zero to disable fast forward.
     *
     * @param fastForwardMs The fast forward duration in milliseconds.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
        // Only changes which step dispatchKeyEvent uses; a non-positive value makes fastForward
        // return early.
        this.fastForwardIncrementMs = fastForwardMs;
        updateSeekEnabled();
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * A non-empty name gets a fixed label in front of it, and an empty name clears the text; name
     * must not be null.
     */
    public void setNextProgramName(String name) {
        if (!name.isEmpty()) {
            nextProgramName.setText(String.format("下一节目：%s", name));
        } else {
            nextProgramName.setText("");
        }
    }

    public void setOnRequestWritingSystemSettingsPermission(PermissionListener listener) {
        permissionListener = listener;
    }

    /**
     * Sets the player to control.
     *
     * @param player The player to control.
     */
    public void setPlayer(ExoPlayer player) {
        // Setting the same player again does nothing. The listener moves from the old player to
        // the new one, so only events from the current player arrive.
        if (this.player == player) {
            return;
        }

        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        updateAll();
    }

    /**
     * Stores the flag and makes the status views visible again.
     */
    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        showStatusViews();
    }

    public void setProgramName(String text) {
        programName.setText(text);
    }

    /**
     * Sets the duration in milliseconds for which the player will
     * rewind when the rewind key is pressed or a key associated with an
     * ordinal rewind command is pressed (eg: {@link KeyEvent#KEYCODE_MEDIA_REWIND}).
     *
     * @param rewindMs The rewind duration in milliseconds.
     */
    public void setRewindIncrementMs(int rewindMs) {
        this.rewindIncrementMs = rewindMs;
        updateSeekEnabled();
    }

    public void setShowControlListener(ShowControlListener listener) {
    }

    /**
     * Sets the duration in milliseconds after which the control will automatically
     * hide. A non-positive value will cause the controller to remain visible
     * indefinitely.
     *
     * @param showTimeoutMs The duration in milliseconds. A non-positive value will cause the
     *                      controller to remain visible indefinitely.
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        // Does not touch a hide that is already pending; the new value applies from the next
        // scheduleHide.
        this.showTimeoutMs = showTimeoutMs;
    }

    /**
     * Float.MIN_VALUE means leave the sizes unchanged; other values are in sp.
     */
    public void setTopWrapperTextSize(float sp) {
        if (sp != Float.MIN_VALUE) {
            displayName.setTextSize(sp);
            programName.setTextSize(sp);
            localTime.setTextSize(sp);
        }
    }

    public void setVisibilityListener(VisibilityListener listener) {
    }

    /**
     * Shows the playback controls. If {@link #getShowTimeoutMs()} is positive then the controls will
     * be automatically hidden after this duration of time has elapsed without user input.
     */
    public void showController() {
        // Refreshes only when the bars go from hidden to shown, but restarts the hide timer on
        // every call.
        if (!isControllerVisible()) {
            setControlsVisibility(VISIBLE);
            updateAll();
        }
        scheduleHide();
    }

    public void setLoadingVisible(boolean visible) {
        loadingProgressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Shows the playback controls. The controls will not be automatically hidden as long as
     * {@link #hideController()} is not called.
     */
    public void showControlsNoTimeout() {
        if (!isControllerVisible()) {
            setControlsVisibility(VISIBLE);
            updateAll();
        }
    }

    /**
     * Hides the controller.
     */
    public void hideController() {
        // Also stops the progress ticks and clears the deadline; nothing happens if the bars are
        // already hidden.
        if (isControllerVisible()) {
            setControlsVisibility(GONE);
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
            hideAtMs = TIME_UNSET;
        }
    }

    /**
     * Returns whether this view is visible.
     */
    public boolean isViewShown() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Reads the top bar only; setControlsVisibility keeps the bottom bar in step with it.
     */
    public boolean isControllerVisible() {
        return topWrapper.getVisibility() == View.VISIBLE;
    }

    /**
     * onTouch event handler
     *
     * @param event the touch event {@link MotionEvent}
     * @return true if the event is consumed, else false
     */
    public boolean handleTouch(MotionEvent event) {
        WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = DensityUtil.getDisplayMetrics(getContext());

        // The shorter side of the display is the unit against which volume and brightness moves
        // are measured.
        if (screenMinSize == 0)
            this.screenMinSize = Math.min(dm.widthPixels, dm.heightPixels);

        final float coef;
        float xgesturesize;
        float ygesturesize;
        // The first event after a reset has no earlier point, so both sizes are 0.
        if (touchLastX != -1 && touchLastY != -1) {
            ygesturesize = (event.getRawY() - touchLastY);
            xgesturesize = (event.getRawX() - touchLastX);
        } else {
            xgesturesize = 0;
            ygesturesize = 0;
        }

        // Ratio of vertical to horizontal movement; a value above 2 means the move is mostly
        // vertical.
        coef = Math.abs(ygesturesize / xgesturesize);

        // Horizontal gesture size scaled by the screen density
        final float gestureInch = (event.getRawX() - touchLastX) / dm.xdpi * 2.54f;
        // Seek divisor, growing with the vertical distance from the touch-down point
        final float seekCoef = Math.max(1f, ((Math.abs(touchDownY - event.getRawY())) / dm.xdpi + 0.5f) * 2f);

        switch (event.getAction()) {

            // Clears the previous gesture and seeds the start volume, the touch-down height and
            // the reference point for the next moves.
            case MotionEvent.ACTION_DOWN:
                gestureState = GESTURE_NONE;
                touchLastX = event.getRawX();
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                touchDownY = event.getRawY();
                touchLastY = touchDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                // A mostly vertical move that is not already seeking must exceed 5% of the shorter
                // side. Smaller moves return false without updating the reference point, so the
                // distance keeps adding up.
                if (gestureState != GESTURE_SEEK && coef > 2f) {
                    if (Math.abs(ygesturesize / screenMinSize) < 0.05) {
                        return false;
                    }
                    touchLastX = event.getRawX();
                    touchLastY = event.getRawY();

                    // The right 3/7 of the width controls volume and the left 3/7 controls
                    // brightness; for example, with a width of 1400 px that means above 800 and
                    // below 600, and the middle stripe does neither.
                    if ((int) touchLastX > ((dm.widthPixels * 4) / 7)) {
                        doVolumeTouch(ygesturesize);
                    }
                    if ((int) touchLastX < ((dm.widthPixels * 3) / 7)) {
                        doBrightnessTouch(ygesturesize);
                    }
                } else {
                    // Horizontal moves, or any move once seeking has started, only preview the
                    // target here.
                    doSeekTouch(Math.round(seekCoef), gestureInch, false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The seek is committed on lift. The center info fades out, and the reference
                // point is cleared for the next touch.
                if (gestureState == GESTURE_SEEK) {
                    doSeekTouch(Math.round(seekCoef), gestureInch, true);
                }
                if (gestureState != GESTURE_NONE) {
                    hideCenterInfo();
                }
                touchLastX = -1;
                touchLastY = -1;
                break;
        }
        // A committed gesture consumes the event; a plain tap returns false and falls through to
        // the click listener.
        return gestureState != GESTURE_NONE;
    }

    /**
     * One instance serves the player, the seek bar and all the clickable views, so every callback
     * shares this view's state.
     */
    private final class ComponentListener implements Player.Listener,
          SeekBar.OnSeekBarChangeListener, OnClickListener {

        // SeekBar.OnSeekBarChangeListener implementation.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // User moves only reposition the thumb; the seek happens in onStopTrackingTouch.
      if (fromUser) {
        videoProgress.setProgress(progress);
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // Cancels the pending hide so the controls stay up during the drag.
      removeCallbacks(hideAction);
      dragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      dragging = false;
      // Converts the final thumb position back to milliseconds before seeking, then restarts the
      // hide timer.
      seekTo(getPositionFromProgress(seekBar.getProgress()));
      scheduleHide();
    }

        /**
         * The play button toggles playWhenReady and the return button goes to finishListener; any
         * other registered view toggles the bars. scheduleHide runs after every click; when the
         * click has just hidden the bars, the posted hide finds them hidden and does nothing.
         */
        @Override
        public void onClick(View view) {
            if (playButton == view) {
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            } else if (returnButton == view && finishListener != null) {
                finishListener.onClick(view);
            } else if (view != topWrapper && view != bottomWrapper) {
                if (topWrapper.getVisibility() == View.VISIBLE) {
                    hideController();
                } else {
                    showController();
                }
            }
            scheduleHide();
        }

        /**
         * Starting to play while the position has not changed since the last update keeps the
         * controls up without a timeout; any other change hides visible controls.
         */
        @Override
        public void onIsPlayingChanged(boolean value) {
            Player.Listener.super.onIsPlayingChanged(value);
            // Show the controls while the position has not moved since the last update.
            if (value && lastPosition == player.getCurrentPosition()) {
                showControlsNoTimeout();
            } else if (isControllerVisible()) {
                hideController();
            }
        }

        /**
         * Buffering and idle force the controls and the spinner on. Ready with playWhenReady set
         * falls through to the ended branch, which hides both, while ready and paused only
         * refreshes the button and progress.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);
            updatePlayPauseButton();
            updateProgress();
            switch (playbackState) {
                case 2: // buffering
                case 1: { // idle
                    showControlsNoTimeout(); // Force visible when won't or can't play
                    setLoadingVisible(true);
                }break;
                case 3: { // ready
                    if (!player.getPlayWhenReady()) {
                        break;
                    }
                }
                case 4: { // ended
                    setLoadingVisible(false);
                    hideController();
                } break;
            }
        }

        /**
         * A seek or window change can alter both seekability and position, so both are refreshed.
         */
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                       Player.PositionInfo newPosition,
                       int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            updateSeekEnabled();
            updateProgress();
        }

        /**
         * A new timeline can change the window count, the duration and whether seeking is
         * possible.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
            updateSeekEnabled();
            updateProgress();
        }
    }
}
