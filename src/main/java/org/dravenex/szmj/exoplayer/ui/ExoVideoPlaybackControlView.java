/*
 * Drives an ExoPlayer overlay with a top bar (display and programme names, battery view, clock), a
 * centre area for the loading spinner and gesture feedback, and a bottom bar with play button,
 * times, seek bar and pickers for source, resolution and ratio. setPlayer registers the inner
 * ComponentListener, whose player, seek-bar and click callbacks feed updateAll, updateProgress and
 * the show and hide logic, and whose popup choices reach the host through the Change*Listener
 * callbacks. While the bars are visible and the view is attached, updateProgress reposts itself
 * until playback is idle or ended. A separate posted hideAction hides the bars once the show
 * timeout passes, and both runnables are removed on detach. Touches on the centre area go to
 * onTouchGesture: steep drags on the right or left change music volume or window brightness,
 * flatter drags seek, and three quick taps stop the player and ask the host to switch path.
 */
package org.dravenex.szmj.exoplayer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.s401.szmj.R;
import org.dravenex.szmj.bean.SwitchRatioModel;
import org.dravenex.szmj.bean.SwitchVideoModel;
import org.dravenex.szmj.exoplayer.widget.BatteryLevelView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.PopupMenuView;

import config.AppConfig;

import app.catalog.StyleableAttributes;

import utils.DensityUtil;

@SuppressLint({"WrongConstant", "NonConstantResourceId"})
public class ExoVideoPlaybackControlView extends FrameLayout {
    final boolean enabled = true;
    private RelativeLayout topWrapper;
    private TextView displayNameView;
    private TextView programNameView;
    private TextView nextProgramNameView;
    private BatteryLevelView batteryLevelView;
    private TextView localTimeView;

    private FrameLayout centerContentWrapper;
    private ProgressBar loadingProgressBar;
    private TextView centerInfoView;

    private LinearLayout bottomWrapper;
    private LinearLayout controllerWrapper;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView endTimeView;
    private SeekBar seekBar;
    private ImageButton fullScreenButton;
    private TextView resolutionView;
    private ImageButton ratioButton;
    private ImageButton returnButton;

    private PopupMenuView sourcePopup;
    private PopupMenuView resolutionPopup;
    private PopupMenuView ratioPopup;

    // Set by onClick just before a popup is built. populatePopup picks the target popup from this
    // field and adds it to each item index to form the item ids, so the third source entry gets
    // 4096 + 2 = 4098.
    int popupType;
    private final int SOURCE_POPUP_TYPE = 1 << 12;
    private final int RESOLUTION_POPUP_TYPE = 1 << 13;
    // 12288 differs from both single-bit values above, so the three id ranges stay apart as long
    // as each popup has fewer than 4096 entries.
    private final int RATIO_POPUP_TYPE = (1 << 12) + (1 << 13);

    private final ComponentListener componentListener;

    // ExoPlayer's marker for an unknown time. It is also used for hideAtMs to mean that no hide is
    // pending.
    private static final long TIME_UNSET = C.TIME_UNSET;
    // Seek bar resolution: progress runs from 0 to 1000, so each step is a thousandth of the
    // duration.
    private static final int MAX_PROGRESS = 1000;
    // Within the first 3000 ms of a window, a previous-track key goes to the prior window instead
    // of restarting the current one.
    private static final int MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    private static final int DEFAULT_REWIND_MS = 5000;
    private static final int DEFAULT_FAST_FORWARD_MS = 15000;
    private static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    // Same values as ExoPlayer's Player.STATE_IDLE through Player.STATE_ENDED, and compared
    // directly with getPlaybackState().
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    private ExoPlayer player;

    private boolean attachedToWindow;
    private boolean portrait = true;
    private boolean playbackStarted = false;
    private boolean liveStream = false;
    private boolean seeking;
    // resizeMode is the entry checked when the ratio popup opens, and selectedRatio is the index
    // onRatioSelected compares with. setResizeMode sets both.
    int resizeMode = 1;
    int selectedRatio = 1;
    private int showTimeoutMs;
    // Uptime at which the bars should hide, or TIME_UNSET. It is kept while the view is detached
    // so that onAttachedToWindow can post the time that remains.
    private long hideAtMs;
    // Position seen by the latest updateProgress. It starts at -1, so onIsPlayingChanged cannot
    // match before a first update.
    private long lastPositionMs = -1L;
    private int lastSeekIndex = -1;
    // brightnessUnsaved stays true until saveBrightnessSettings has given the window an explicit
    // level. savedBrightness is -1 unless the system was switched from automatic to manual, and in
    // that case it holds the system level on a 0..1 scale.
    private boolean brightnessUnsaved = true;
    private float savedBrightness = -1.0F;

    private OrientationEventListener orientationListener;

    private int rewindIncrementMs;
    private int fastForwardIncrementMs;

    // One Timeline.Window is reused by every reader of window data, so each reader fills it with
    // getWindow before reading from it.
    private final Timeline.Window window;
    // formatBuilder is the backing store of formatter. formatTime empties it before each format.
    private final StringBuilder formatBuilder;
    private final Formatter formatter;

    // These runnables are posted to the view's handler and later removed by reference, so they are
    // created once and kept in final fields.
    private final Runnable updateProgressAction;
    private final Runnable hideAction;

    private String displayText = "";
    // Shorter screen side in pixels. It is taken on the first touch and used to scale every drag
    // distance.
    private int screenSize;

    // Names shown in the popups. sourceNames may be the caller's own list, while resolutionNames
    // and ratioNames are refilled from the models.
    List<String> sourceNames = new ArrayList<>();
    List<SwitchVideoModel> resolutionModels = new ArrayList<>();
    List<String> resolutionNames = new ArrayList<>();
    List<SwitchRatioModel> ratioModels = new ArrayList<>();
    List<String> ratioNames = new ArrayList<>();

    private ChangeSourceListener changeSourceListener;
    private ChangeResolutionListener changeResolutionListener;
    private ChangeRatioListener changeRatioListener;
    private FinishListener finishListener;
    private PositionChangeListener positionChangeListener;
    private SwitchPathListener switchPathListener;
    // writeSettingsRequested and brightnessTouchCount keep brightness swipes from asking for the
    // write-settings permission more than once until the window regains focus.
    WriteSettingsPermissionListener writeSettingsPermissionListener;
    boolean writeSettingsRequested = false;
    int brightnessTouchCount = 0;

    // ACTION_TIME_TICK arrives once a minute and can only be received through a receiver
    // registered at run time. That registration happens in onAttachedToWindow.
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null)
                return;
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                updateClock();
            }
        }
    };

    // Paired one-to-one with unregisterTimeTickReceiver through attach and detach, because
    // unregistering a receiver that is not registered throws.
    private void registerTimeTickReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        getContext().registerReceiver(timeTickReceiver, filter);
    }

    private void unregisterTimeTickReceiver() {
        getContext().unregisterReceiver(timeTickReceiver);
    }

    public interface VisibilityListener { }

    public interface FullScreenListener { }

    /**
     * Listener to be notified when another source is selected.
     */
    public interface ChangeSourceListener {
        /**
         * position indexes the list given to setSourceList. It is sent only when the chosen name
         * differs from the one shown.
         */
        void onSourceChanged(int position);
    }

    public interface ChangeResolutionListener {
        /**
         * Receives an index into the list given to setResolutionList, and only when the chosen
         * name differs from the shown text.
         */
        void onResolutionChanged(int position);
    }

    public interface ChangeRatioListener {
        /**
         * Receives an index into the list given to setRatioList, and only when it differs from
         * selectedRatio.
         */
        void onRatioChanged(int position);
    }

    public interface FinishListener {
        /**
         * Called with the return button as the view when that button is clicked.
         */
        void onClick(View v);
    }

    public interface ShowControlListener { }

    public interface OrientationListener { }

    public interface PositionChangeListener {
        /**
         * Called from every updateProgress that gets past its early returns. Both values are in
         * ms; the duration may be C.TIME_UNSET, or 0 when no player is set.
         */
        void onPositionChanged(long positionMs, long durationMs);
    }

    public interface SwitchPathListener {
        /**
         * Called after three quick taps on the centre area, once the player, if any, has been
         * stopped.
         */
        void onSwitchPath();
    }

    public interface WriteSettingsPermissionListener {
        /**
         * Called when a brightness swipe finds no write-settings permission, at most once until
         * the window regains focus.
         */
        void onPermissionRequested();
    }

    /**
     * @param context The {@link Context} for the view.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ExoVideoPlaybackControlView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context      The {@link Context} for the view.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource that supplies default values for the view. Can be 0 to not look for
     *                     defaults.
     */
    public ExoVideoPlaybackControlView(
            Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The defaults are set first, so a missing attribute set or a missing single attribute
        // keeps 5000 ms rewind, 15000 ms fast forward and a 5000 ms timeout.
        rewindIncrementMs = DEFAULT_REWIND_MS;
        fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
        showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;

        if (attrs != null) {
            TypedArray a =
                    context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.exoVideoPlaybackControlView, 0, 0);
            try {
                // attribute indices: 0 fast-forward increment, 1 rewind increment, 2 show timeout
                rewindIncrementMs = a.getInt(1, rewindIncrementMs);
                fastForwardIncrementMs = a.getInt(0, fastForwardIncrementMs);
                showTimeoutMs = a.getInt(2, showTimeoutMs);
            } finally {
                a.recycle();
            }
        }
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        window = new Timeline.Window();
        componentListener = new ComponentListener();

        // Method references are stored once so that removeCallbacks can find the same instances
        // that postDelayed was given.
        updateProgressAction = this::updateProgress;
        hideAction = this::hideControls;

        // The layout must be inflated into this view before bindViews looks up its children.
        // bindViews must also run before setupListeners, which attaches to those children.
        LayoutInflater.from(context).inflate(R.layout.exo_playback_control_view, this);

        bindViews();
        setupListeners();

        initOrientationListener();
        // showStatusViews and updateClock run once here. After that the clock refreshes only on
        // time ticks while the view is attached.
        showStatusViews();

        updateClock();
    }

    private void bindViews() {
        topWrapper = findViewById(R.id.topWrapper);
        batteryLevelView = findViewById(R.id.batteryLevelView);
        displayNameView = findViewById(R.id.displayName);
        programNameView = findViewById(R.id.programName);
        nextProgramNameView = findViewById(R.id.nextProgramName);
        localTimeView = findViewById(R.id.localTime);

        centerContentWrapper = findViewById(R.id.centerContentWrapper);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        // With AppConfig.USE_FAKE set, the spinner starts hidden and showLoading never shows it.
        if (AppConfig.USE_FAKE) {
            loadingProgressBar.setVisibility(GONE);
        }
        centerInfoView = findViewById(R.id.centerInfo);

        bottomWrapper = findViewById(R.id.bottomWrapper);
        controllerWrapper = findViewById(R.id.controllerWrapper);
        playButton = findViewById(R.id.play);
        currentTimeView = findViewById(R.id.currentTime);
        seekBar = findViewById(R.id.videoProgress);
        endTimeView = findViewById(R.id.endTime);
        fullScreenButton = findViewById(R.id.fullScreen);
        resolutionView = findViewById(R.id.tvResolution);
        ratioButton = findViewById(R.id.ivRatio);
        returnButton = findViewById(R.id.ibReturn);
    }

    @SuppressLint("RestrictedApi")
    private void setupListeners() {
        // Three popup views share the same menu resource. Their items are replaced by
        // populatePopup each time one opens.
        sourcePopup = new PopupMenuView(getContext(), R.menu.menu_pop_zb, new MenuBuilder(getContext()));
        resolutionPopup = new PopupMenuView(getContext(), R.menu.menu_pop_zb, new MenuBuilder(getContext()));
        ratioPopup = new PopupMenuView(getContext(), R.menu.menu_pop_zb, new MenuBuilder(getContext()));

        displayNameView.setOnClickListener(componentListener);
        centerContentWrapper.setOnClickListener(componentListener);
        // The centre area gets both a click and a touch listener. onTouchGesture returns false
        // until a drag has been classified, so plain taps still reach onClick.
        centerContentWrapper.setOnTouchListener(this::handleTouch);

        // The bar's max must equal MAX_PROGRESS for positionToProgress and progressToPosition to
        // line up.
        seekBar.setMax(MAX_PROGRESS);
        seekBar.setOnSeekBarChangeListener(componentListener);
        playButton.setOnClickListener(componentListener);
        fullScreenButton.setOnClickListener(componentListener);
        ratioButton.setOnClickListener(componentListener);
        resolutionView.setOnClickListener(componentListener);
        returnButton.setOnClickListener(componentListener);
    }

    private boolean handleTouch(View v, MotionEvent event) {
        return onTouchGesture(event);
    }

    // Compares by index, so choosing the current ratio only dismisses the popup.
    // changeRatioListener is reached only through a popup that onClick opened after checking that
    // the listener is set.
    private boolean onRatioSelected(int position, OptionMenu item) {
        if (selectedRatio != position) {
            selectedRatio = position;
            ratioPopup.setCheckedItem(position);
            changeRatioListener.onRatioChanged(position);
        }
        ratioPopup.dismiss();
        return false;
    }

    // Resolution and source choices are compared by text with what the view shows, so picking a
    // name equal to the current one is not reported.
    private boolean onResolutionSelected(int position, OptionMenu item) {
        String selected = resolutionNames.get(position);
        if (!selected.equals(resolutionView.getText().toString())) {
            resolutionPopup.setCheckedItem(position);
            resolutionView.setText(selected);
            changeResolutionListener.onResolutionChanged(position);
        }
        resolutionPopup.dismiss();
        return false;
    }

    // Choosing a different source clears both programme names before the new name is shown and the
    // host is told the index.
    private boolean onSourceSelected(int position, OptionMenu item) {
        String itemText = sourceNames.get(position);
        if (!itemText.equals(displayNameView.getText().toString())) {
            setProgramName("");
            setNextProgramName("");
            sourcePopup.setCheckedItem(position);
            displayNameView.setText(sourceNames.get(position));
            changeSourceListener.onSourceChanged(position);
        }
        sourcePopup.dismiss();
        return false;
    }

    public void setVisibilityListener(VisibilityListener listener) {
    }

    public void setShowControlListener(ShowControlListener listener) {
    }

    public void setFullScreenListener(FullScreenListener listener) {
    }

    public void setOnSwitchPath(SwitchPathListener listener) {
        switchPathListener = listener;
    }

    public void setOnRequestWritingSystemSettingsPermission(WriteSettingsPermissionListener listener) {
        writeSettingsPermissionListener = listener;
    }

    // Must be set before updateProgress first runs with the bars visible and the view attached,
    // because that call reaches the listener without a null check.
    public void setPositionChangeListener(PositionChangeListener listener) {
        positionChangeListener = listener;
    }

    /**
     * Seeks to the previous window when the current position is within the first three seconds or
     * the current window is dynamic and not seekable; otherwise seeks to the start.
     */
    private void playPrevious() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        timeline.getWindow(windowIndex, window);
        // Example: at 2500 ms in window 2 this goes to window 1's default position; at 4000 ms, or
        // anywhere in window 0, it seeks to 0 in the current window.
        if (windowIndex > 0
                && (player.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS
                || (window.isDynamic && !window.isSeekable))) {
            player.seekToDefaultPosition(windowIndex - 1);
        } else {
            player.seekTo(0);
        }
    }

    /**
     * Moves to the next window if there is one.
     */
    private void playNext() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        // Before the last window it moves on to the next one. On a last window that is dynamic it
        // jumps to that window's default position; otherwise nothing happens.
        if (windowIndex < timeline.getWindowCount() - 1) {
            player.seekToDefaultPosition(windowIndex + 1);
        } else if (timeline.getWindow(windowIndex, window).isDynamic) {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Seeks back by the rewind increment.
     */
    private void rewind() {
        if (rewindIncrementMs <= 0) {
            return;
        }
        // Clamped at 0: from 3000 ms, a 5000 ms rewind lands on 0 rather than -2000.
        player.seekTo(Math.max(player.getCurrentPosition() - rewindIncrementMs, 0));
    }

    /**
     * Seeks forward by the fast forward increment.
     */
    private void fastForward() {
        if (fastForwardIncrementMs <= 0) {
            return;
        }
        // A live stream may have no duration yet; then only the position moves on.
        long durationMs = player.getDuration();
        long positionMs = player.getCurrentPosition() + fastForwardIncrementMs;
        // Example: at 50 s of a 60 s item, 50000 + 15000 is capped to 60000.
        player.seekTo(durationMs == TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
    }

    /**
     * Hides the playback controls and the source popup.
     */
    public void hideControls() {
        // hideAtMs is cleared only when the bars were visible. The source popup is then checked
        // separately and dismissed if showing.
        if (isControlsVisible()) {
            setControlsVisibility(View.GONE);
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
            hideAtMs = TIME_UNSET;
        }
        if (
                sourcePopup != null && sourcePopup.isShowing()
        ) {
            sourcePopup.dismiss();
        }
    }

    /**
     * Shows the playback controls. If {@link #getShowTimeoutMs()} is positive then the controls will
     * be automatically hidden after this duration of time has elapsed without user input.
     */
    public void showControls() {
        // updateAll runs only when the bars go from hidden to visible, while the hide timer
        // restarts on every call, so repeated calls keep the bars up.
        if (!isControlsVisible()) {
            setControlsVisibility(VISIBLE);
            updateAll();
        }
        resetHideTimeout();
    }

    // Like showControls, but posts no hide of its own, so bars shown this way stay up unless a
    // hide was already pending or something else hides them.
    public void showControllerOnly() {
        if (!isControlsVisible()) {
            setControlsVisibility(VISIBLE);
            updateAll();
        }
    }

    public void showLoading(boolean show) {
        if (AppConfig.USE_FAKE) {
            return;
        }
        loadingProgressBar.setVisibility(show ? VISIBLE : View.GONE);
    }

    // Only the top and bottom bars change. The centre area with the spinner and gesture text keeps
    // its own visibility.
    private void setControlsVisibility(int visibility) {
        topWrapper.setVisibility(visibility);
        bottomWrapper.setVisibility(visibility);
    }

    // Each of these does nothing while the bars are hidden or the view is detached. Calling this
    // early is therefore harmless, and showControls and onAttachedToWindow call it again.
    private void updateAll() {
        updatePlayButton();
        updateSeekBarEnabled();
        updateProgress();
    }

    // Play or pause is chosen from getPlayWhenReady, not from whether frames are moving, so an
    // item that is buffering but set to play shows the pause icon.
    private void updatePlayButton() {
        if (!isControlsVisible() || !attachedToWindow) {
            return;
        }
        boolean playing = player != null && player.getPlayWhenReady();
        String contentDescription = getResources().getString(
                playing ? R.string.exo_controls_pause_description : R.string.exo_controls_play_description);
        playButton.setContentDescription(contentDescription);
        playButton.setImageResource(
                playing ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
    }

    private void updateSeekBarEnabled() {
        if (!isControlsVisible() || !attachedToWindow) {
            return;
        }
        // The seek bar follows window.isSeekable for the current window, and is disabled when there is no
        // player or when timeline.isEmpty() is true.
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        boolean isSeekable;
        boolean enablePrevious = false;
        boolean enableNext = false;
        if (timeline != null && !timeline.isEmpty()) {
            int windowCount = timeline.getWindowCount();
            int windowIndex = player.getCurrentWindowIndex();
            timeline.getWindow(windowIndex, window);
            isSeekable = window.isSeekable;
            enablePrevious |= isSeekable || !window.isDynamic || windowIndex > 0;
            enableNext |= windowIndex < windowCount - 1;
        } else {
            isSeekable = false;
        }
        if (seekBar != null) {
            seekBar.setEnabled(isSeekable);
        }
    }

    // For a live stream nothing is updated, no next update is scheduled and the position listener
    // is not called.
    private void updateProgress() {
        if (liveStream) {
            return;
        }
        if (!isControlsVisible() || !attachedToWindow) {
            return;
        }
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        positionChangeListener.onPositionChanged(position, duration);
        // onIsPlayingChanged compares against this value to spot playback starting at the same position.
        lastPositionMs = position;

        endTimeView.setText(formatTime(duration));
        if (!seeking) {
            currentTimeView.setText(formatTime(position));
        }
        // Progress is the share of the duration: 30000 ms of 120000 ms gives 250 of 1000. An
        // unseekable window shows a full bar.
        if (isSeekable()) {
            seekBar.setProgress(positionToProgress(position));
        } else {
            seekBar.setProgress(MAX_PROGRESS);
        }
        long bufferedPosition = player != null ? player.getBufferedPosition() : 0L;
        seekBar.setSecondaryProgress(positionToProgress(bufferedPosition));
        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);
        // Schedule an update if necessary.
        int playbackState = player == null ? STATE_IDLE : player.getPlaybackState();
        if (playbackState != STATE_IDLE && playbackState != STATE_ENDED) {
            long delayMs;
            // While playing, the next refresh aims at the next whole second of media time and is
            // pushed a further second if that is under 200 ms away. At 12300 ms the delay is 700;
            // at 12850 ms it is 150 + 1000 = 1150.
            if (player.getPlayWhenReady() && playbackState == STATE_READY) {
                long mediaTimeDelayMs = 1000 - position % 1000;
                if (mediaTimeDelayMs < 200) {
                    mediaTimeDelayMs += 1000;
                }
                delayMs = mediaTimeDelayMs;
            } else {
                // Buffering and paused items refresh once a second. Idle and ended items are not
                // rescheduled.
                delayMs = 1000;
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    // Refreshed by the constructor and by each time tick while attached, so the buffered
    // percentage shown can be up to a minute old.
    private void updateClock() {
        // Shows the time of day and, once a player is set, the value of player.getBufferedPercentage() as a two-wide
        // percentage, e.g. "14:05  87%".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date();
        String formattedTime = sdf.format(date);
        String txt = player != null ? formattedTime.concat("  ").concat(String.format("%2d%%", player.getBufferedPercentage())) : formattedTime;
        localTimeView.setText(txt);
    }

    // Judged by the top bar alone; setControlsVisibility keeps the bottom bar in step with it.
    public boolean isControlsVisible() {
        return topWrapper.getVisibility() == VISIBLE;
    }

    // hideAtMs is set even when the view is detached, and onAttachedToWindow later posts what
    // remains. A non-positive timeout clears hideAtMs, so the bars stay up.
    private void resetHideTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (attachedToWindow) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            hideAtMs = TIME_UNSET;
        }
    }

    // Affects only this activity's window. Outside an Activity context, each of the three
    // brightness helpers returns without doing anything.
    private void setWindowBrightness(float v) {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity act = (Activity) getContext();
        WindowManager.LayoutParams windowLayoutParams = act.getWindow().getAttributes();
        windowLayoutParams.screenBrightness = v;
        act.getWindow().setAttributes(windowLayoutParams);
    }

    // Gives the window an explicit level before the first swipe changes it. A screenBrightness of
    // -1 means the window follows the system, and adding a step to -1 would not give a usable
    // level.
    private void saveBrightnessSettings() {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity act = (Activity) getContext();
        WindowManager.LayoutParams windowLayoutParams = act.getWindow().getAttributes();
        float currBrightness = windowLayoutParams.screenBrightness;

        if (currBrightness == -1) {
            // An unset level is replaced with 0.6. In manual mode that 0.6 is then replaced below
            // by the system level.
            currBrightness = 0.6f;
        }

        try {
            int mode = Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            // In automatic mode the system is switched to manual until the view is detached, and
            // its level is kept in savedBrightness. Without write permission nothing changes and
            // brightnessUnsaved stays true, so the next swipe tries again.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                if (!DensityUtil.canWriteSettings(act)) {
                    return;
                }
                Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                savedBrightness = (float) Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255;
            } else if (currBrightness == 0.6f) {
                // System brightness runs from 0 to 255, so 153 becomes 0.6.
                currBrightness = (float) Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255;
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }

        // Also reached when a setting was missing, so the window still gets the level chosen so
        // far. brightnessUnsaved is cleared so that later swipes skip this step.
        windowLayoutParams.screenBrightness = currBrightness;
        act.getWindow().setAttributes(windowLayoutParams);
        brightnessUnsaved = false;
    }

    // Used by updateProgress and seekByGesture. With no player or an empty timeline it reports
    // false, which also blocks gesture seeking.
    private boolean isSeekable() {
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        if (timeline != null && !timeline.isEmpty()) {
            // Overwrites the shared window, so values read from it earlier are stale afterwards.
            timeline.getWindow(player.getCurrentWindowIndex(), window);
            return window.isSeekable;
        }
        return false;
    }

    // Rounds to the nearest second. 59499 ms gives 59 s, shown as 00:59; 59500 ms gives 01:00;
    // 3725400 ms gives 3725 s, shown as 1:02:05. TIME_UNSET shows as 00:00.
    private String formatTime(long timeMs) {
        if (timeMs == TIME_UNSET) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // The shared builder is emptied first because formatter appends to it. toString copies the
        // result out before the next call reuses the builder.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    // Inverse of positionToProgress: progress 250 of a 120000 ms item gives 30000 ms. An unknown
    // duration gives 0.
    private long progressToPosition(int progress) {
        long duration = player == null ? TIME_UNSET : player.getDuration();
        return duration == TIME_UNSET ? 0 : ((duration * progress) / MAX_PROGRESS);
    }

    // A zero or unknown duration yields 0 instead of dividing.
    private int positionToProgress(long positionMs) {
        long duration = player == null ? TIME_UNSET : player.getDuration();
        return duration == TIME_UNSET || duration == 0
                ? 0 : (int) ((positionMs * MAX_PROGRESS) / duration);
    }

    /**
     * Returns whether the controller is currently visible.
     */
    public boolean isControllerShown() {
        // Checks this whole view's own visibility, unlike isControlsVisible, which checks the top
        // bar inside it.
        return getVisibility() == VISIBLE;
    }

    /**
     * Handles media key events and the D-pad left/right keys while a player is set.
     *
     * @param event A key event.
     * @return Whether the key event was handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events, and every key while no player is set, go to the normal dispatch.
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        switch (event.getKeyCode()) {
            // Media fast-forward and D-pad right step by the fast-forward increment, 15000 ms
            // unless changed. The rewind keys below use the rewind increment, 5000 ms by default.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                fastForward();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                rewind();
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
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                player.setPlayWhenReady(!player.getPlayWhenReady());
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                playNext();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                playPrevious();
                break;
            }
            // Other keys, pressed down while a player is set, are reported unhandled and are not
            // passed on to child views.
            default: {
                return false;
            }
        }

        // Every handled key brings the bars up and restarts the hide timer.
        showControls();

        return true;
    }

    /**
     * Updates the view with the given {@link ExoPlayer}.
     *
     * @param player The {@link ExoPlayer} to use, or {@code null} to detach the current player.
     */
    public void setPlayer(ExoPlayer player) {
        // The listener moves from the old player to the new one, so at most one player calls back
        // into componentListener. Passing the current player again does nothing.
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
        // Redraws now, or does nothing while the bars are hidden or the view is detached.
        updateAll();
    }

    /**
     * Returns the {@link ExoPlayer} currently being controlled by this view, or null if no player is
     * set.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // attachedToWindow must be true before updateAll at the end, because every update step
        // checks it.
        attachedToWindow = true;
        orientationListener.enable();
        // register system event: local clock update
        registerTimeTickReceiver();
        // initialize AudioManager and fetch the MaxVolume
        initAudioManager();
        // A hide scheduled before detaching resumes with the time left. Shown at uptime 10000 with
        // a 5000 ms timeout and reattached at 12000, the bars hide 3000 ms later; reattached at
        // 16000, they hide at once.
        if (hideAtMs != TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hideControls();
            } else {
                postDelayed(hideAction, delayMs);
            }
        }
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        audioManager = null;
        orientationListener.disable();
        // cancel register system event
        unregisterTimeTickReceiver();
        // Both self-posting runnables are removed, but hideAtMs is kept so that the next attach
        // can resume the timer.
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        // The first brightness swipe switched the system from automatic to manual brightness;
        // leaving gives the automatic mode back, and the next swipe saves it again.
        if (savedBrightness >= 0 && DensityUtil.canWriteSettings((Activity) getContext())) {
            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            savedBrightness = -1.0F;
            brightnessUnsaved = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Each time focus returns, the request flag and the counter are cleared, so the next
        // brightness swipe checks the write-settings permission again.
        if (hasWindowFocus) {
            writeSettingsRequested = false;
            brightnessTouchCount = 0;
        }
    }

    // Enabled here and again on every attach, and disabled on detach.
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Orientation changes are not acted upon.
            }
        };
        orientationListener.enable();
    }

    // The flag is stored, and showStatusViews makes the same views visible whatever its value.
    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        showStatusViews();
    }

    private void showStatusViews() {
        controllerWrapper.setVisibility(VISIBLE);
        localTimeView.setVisibility(VISIBLE);
        batteryLevelView.setVisibility(VISIBLE);
    }

    // popupType must already be RATIO_POPUP_TYPE, because populatePopup chooses its target from
    // the field. The checked entry is resizeMode, which setResizeMode keeps equal to
    // selectedRatio.
    private void setupRatioPopup() {
        populatePopup(ratioNames, popupType);
        ratioPopup.setSites(3);
        ratioPopup.setOrientation(1);
        ratioPopup.setOnMenuClickListener(this::onRatioSelected);
        if (ratioButton != null) {
            ratioPopup.show(ratioButton);
        }
        ratioPopup.setCheckedItem(resizeMode);
    }

    // popupType must already be RESOLUTION_POPUP_TYPE. The checked entry is found from the text
    // the resolution view shows; a text that is not in the list gives -1.
    private void setupResolutionPopup() {
        populatePopup(resolutionNames, popupType);
        resolutionPopup.setSites(3);
        resolutionPopup.setOrientation(1);
        resolutionPopup.setOnMenuClickListener(this::onResolutionSelected);
        if (resolutionView == null) return;
        resolutionPopup.show(resolutionView);
        resolutionPopup.setCheckedItem(resolutionNames.indexOf(resolutionView.getText().toString()));
    }

    // Same steps as the other two popups, anchored to the display name, with the checked entry
    // found from the shown name and popupType already set to SOURCE_POPUP_TYPE.
    private void setupSourcePopup() {
        populatePopup(sourceNames, popupType);
        sourcePopup.setSites(3, 1, 0, 2);
        sourcePopup.setOrientation(1);
        sourcePopup.setOnMenuClickListener(this::onSourceSelected);
        if (displayNameView == null) return;
        sourcePopup.show(displayNameView);
        sourcePopup.setCheckedItem(sourceNames.indexOf(displayNameView.getText().toString()));
    }

    // Item ids are popupType plus the index, for example 8192 and 8193 for two resolutions. A
    // popupType that matches none of the three constants, such as the initial 0, leaves every
    // popup unchanged.
    private void populatePopup(List<String> nameList, int popupType) {
        List<OptionMenu> menuItems = new ArrayList<>();
        for (int i = 0; i < nameList.size(); i++) {
            OptionMenu item = new OptionMenu(nameList.get(i));
            item.setId(popupType + i);
            menuItems.add(item);
        }
        PopupMenuView targetPopup;
        int type = this.popupType;
        if (type == SOURCE_POPUP_TYPE) {
            targetPopup = sourcePopup;
        } else if (type == RESOLUTION_POPUP_TYPE) {
            targetPopup = resolutionPopup;
        } else if (type == RATIO_POPUP_TYPE) {
            targetPopup = ratioPopup;
        } else {
            return;
        }
        targetPopup.setMenuItems(menuItems);
    }

    // A null or empty list hides the resolution view and keeps any earlier names. Otherwise the
    // models are kept by reference and the names are rebuilt in order, so a popup index equals a
    // model index.
    public void setResolutionList(List<SwitchVideoModel> resolutions) {
        if (resolutions == null || resolutions.size() == 0) {
            resolutionView.setVisibility(View.GONE);
        } else {
            this.resolutionModels = resolutions;
            this.resolutionNames.clear();
            for (SwitchVideoModel model : resolutions) {
                this.resolutionNames.add(model.getName());
            }
        }
    }

    // A null or empty list hides the full-screen, resolution and ratio controls. Otherwise the
    // given list itself is kept, so later changes made by the caller show up in the popup.
    public void setSourceList(List<String> sourceNames) {
        if (sourceNames == null || sourceNames.size() == 0) {
            fullScreenButton.setVisibility(View.GONE);
            resolutionView.setVisibility(View.GONE);
            ratioButton.setVisibility(View.GONE);
        } else {
            this.sourceNames = sourceNames;
        }
    }

    /**
     * @param ratios  比例集合
     */
    public void setRatioList(List<SwitchRatioModel> ratios) {
        // Follows the same pattern as setResolutionList: the indexes reported to
        // ChangeRatioListener are positions in the list given here.
        if (ratios == null || ratios.size() == 0) {
            ratioButton.setVisibility(View.GONE);
        } else {
            this.ratioModels = ratios;
            this.ratioNames.clear();
            for (SwitchRatioModel model : ratios) {
                this.ratioNames.add(model.getName());
            }
        }
    }

    public void setChangeSourceListener(ChangeSourceListener listener) {
        this.changeSourceListener = listener;
    }

    public void setChangeResolutionListener(ChangeResolutionListener listener) {
        this.changeResolutionListener = listener;
    }

    public void setChangeRatioListener(ChangeRatioListener listener) {
        this.changeRatioListener = listener;
    }

    public void setFinishListener(FinishListener listener) { this.finishListener = listener; }

    // true makes updateProgress return at once, so live items get no time text, no bar updates and
    // no position callbacks.
    public void setPlayType(boolean liveStream) {
        this.liveStream = liveStream;
    }

    public void setDisplayName(String name) { displayNameView.setText(name); }

    public void setProgramName(String name) { programNameView.setText(name); }

    // A non-empty name is shown after a fixed label; an empty one clears the line.
    public void setNextProgramName(String name) {
        if (name.length() > 0)
            nextProgramNameView.setText(String.format("下一节目：%s", name));
        else
            nextProgramNameView.setText("");
    }

    public void setCurrentTime(String time) { currentTimeView.setText(time); }

    public void setEndTime(String time) { endTimeView.setText(time); }

    public void setResolutionName(String name) { resolutionView.setText(name); }

    public void setProgress(int progress) { seekBar.setProgress(progress); }

    // Sets both the entry checked when the ratio popup opens and the index onRatioSelected
    // compares with.
    public void setResizeMode(int resizeMode) { this.resizeMode = selectedRatio = resizeMode; }

    /**
     * Sets the duration in milliseconds for fast forward increments.
     *
     * @param fastForwardIncrementMs The duration in milliseconds. A non-positive value will cause
     *                               the fast forward operation to do nothing.
     */
    public void setFastForwardIncrementMs(int fastForwardIncrementMs) {
        this.fastForwardIncrementMs = fastForwardIncrementMs;
        updateSeekBarEnabled();
    }

    /**
     * Sets the duration in milliseconds for rewind increments.
     *
     * @param rewindIncrementMs The duration in milliseconds. A non-positive value will cause the
     *                          rewind operation to do nothing.
     */
    public void setRewindIncrementMs(int rewindIncrementMs) {
        this.rewindIncrementMs = rewindIncrementMs;
        updateSeekBarEnabled();
    }

    /**
     * Returns the playback controls timeout. The playback controls are automatically hidden after
     * this duration of time has elapsed without user input.
     *
     * @return The duration in milliseconds. A non-positive value indicates that the controls will
     * remain visible indefinitely.
     */
    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /**
     * Sets the playback controls timeout. The playback controls are automatically hidden after this
     * duration of time has elapsed without user input.
     *
     * @param showTimeoutMs The duration in milliseconds. A non-positive value will cause the controls
     *                      to remain visible indefinitely.
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        // Takes effect at the next resetHideTimeout. A hide that is already posted keeps its old
        // delay.
        this.showTimeoutMs = showTimeoutMs;
    }

    // Float.MIN_VALUE means leave the sizes unchanged. TextView.setTextSize(float) takes scaled
    // pixels, and the next-programme line is not resized.
    public void setTopWrapperTextSize(float size) {
        if (size == Float.MIN_VALUE)
            return;

        displayNameView.setTextSize(size);
        programNameView.setTextSize(size);
        localTimeView.setTextSize(size);
    }

    // The gesture the current touch has locked into. Once it is not NONE, the handlers for the
    // other gestures return early until the next ACTION_DOWN resets it.
    private int touchMode = 0;

    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_DOWN_VOLUME = 1;
    private static final int TOUCH_MODE_DOWN_BRIGHTNESS = 2;
    private static final int TOUCH_MODE_DOWN_SEEK = 3;

    // -1 marks that no touch is in progress, and the move deltas are 0 while it holds.
    private float lastTouchX = -1;
    private float lastTouchY = -1;
    // Y at press time, used for the seek precision divisor.
    private float downTouchY;

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchGesture(MotionEvent event) {
        // The window manager is only checked for null; the display metrics come from DensityUtil.
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return false;
        }
        DisplayMetrics displayMetrics = DensityUtil.getDisplayMetrics(getContext());
        // Cached from the first touch, so the short side keeps the same value across later
        // touches.
        if (screenSize == 0) {
            screenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        // dx holds the vertical step and dy the horizontal step since the last accepted point, so
        // k above 2 means the drag is more than twice as steep as it is wide. If both steps are 0,
        // k is NaN and the seek branch runs with a zero distance, which does nothing.
        float dx = lastTouchX == -1 || lastTouchY == -1 ? 0 : event.getRawY() - lastTouchY;
        float dy = lastTouchX == -1 || lastTouchY == -1 ? 0 : event.getRawX() - lastTouchX;
        float k = Math.abs(dx / dy);

        // Horizontal travel from lastTouchX in centimetres: pixels divided by xdpi gives inches,
        // times 2.54. The seek branch never moves lastTouchX, so during a seek this is the whole
        // travel since the last accepted point.
        float seekDistance = (event.getRawX() - lastTouchX) / displayMetrics.xdpi * 2.54f;
        // Vertical drift since the press, in inches, becomes a divisor for the seek step: 0 in
        // gives 1, 0.5 in gives 2 and 1 in gives 3.
        float speedMult = Math.max(1f, (0.5f + Math.abs(downTouchY - event.getRawY()) / displayMetrics.xdpi) * 2);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_MODE_NONE;
                lastTouchX = event.getRawX();
                // Volume swipes start from the stream volume at press time, which needs the audio
                // manager fetched in onAttachedToWindow.
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                lastTouchY = downTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a seek has started it keeps the rest of the touch, even if the drag turns
                // steep. A volume or brightness gesture never becomes a seek either, because
                // seekByGesture rejects those modes.
                if (touchMode != TOUCH_MODE_DOWN_SEEK && k > 2) {
                    // Steps under 5% of the short side return before lastTouch is moved, so small
                    // steps add up. On a 1080 px side, 54 px are needed.
                    if (Math.abs(dx / screenSize) < 0.05) {
                        return false;
                    }
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();

                    // The right three sevenths of the width adjust volume and the left three
                    // sevenths brightness. On a 1080 px width that means past 617 px or below 462
                    // px; the middle seventh does neither.
                    if ((int) lastTouchX > 4 * displayMetrics.widthPixels / 7)
                        doVolumeTouch(dx);
                    if ((int) lastTouchX < 3 * displayMetrics.widthPixels / 7)
                        doBrightnessTouch(dx);
                }
                else {
                    seekByGesture(Math.round(speedMult), seekDistance, false);
                }
                break;

            case MotionEvent.ACTION_UP:
                // On lift, a seek applies the target it has been previewing, and any active
                // gesture fades out the centre text.
                if (touchMode == TOUCH_MODE_DOWN_SEEK)
                    seekByGesture(Math.round(speedMult), seekDistance, true);
                if (touchMode != TOUCH_MODE_NONE)
                    hideCenterInfo();
                lastTouchX = -1;
                lastTouchY = -1;
                break;
        }
        // Returns true once a gesture is active, which stops the click listener from treating the
        // drag as a tap.
        return touchMode != TOUCH_MODE_NONE;
    }

    // Called with doSeek false while moving, only to preview the target, and with true on lift to
    // actually seek. Travel under 1 cm, an unseekable window, or another gesture already active
    // makes it do nothing.
    private void seekByGesture(int speedMult, float seekDistance, boolean doSeek) {
        if(speedMult == 0) speedMult = 1;
        if (Math.abs(seekDistance) < 1 || !isSeekable())
            return;

        if(touchMode != TOUCH_MODE_NONE && touchMode != TOUCH_MODE_DOWN_SEEK)
            return;

        touchMode = TOUCH_MODE_DOWN_SEEK;

        long length = player.getDuration();
        long time = player.getCurrentPosition();
        // The step grows with the fourth power of travel. 4 cm gives 3000 + 600000 × 0.0625 =
        // 40500 ms, halved to 20250 with speedMult 2, and the sign follows the drag direction.
        int delta = (int)((3000 + 600 * 1000 * Math.pow(seekDistance / 8, 4)) * Math.signum(seekDistance));
        delta = delta / speedMult;
        // The target is kept within 0 and the duration: 20000 ms forward from 50000 in a 60000 ms
        // item becomes 10000.
        if (delta > 0 && ((long) delta + time) > length)
            delta = (int) (length - time);
        if (delta < 0 && ((long) delta + time) < 0)
            delta = (int) -time;
        // A zero or unknown duration, which ExoPlayer reports as the negative TIME_UNSET, neither
        // seeks nor shows the preview.
        if (doSeek && length > 0)
            seekToPosition(time + delta);
        if (length > 0)
            showSeekInfo(time + delta, delta > 0 ? R.drawable.ic_fast_forward_white_36dp : R.drawable.ic_fast_rewind_white_36dp);
    }

    private void seekToPosition(long time) {
        if(player != null) {
            player.seekTo(time);
        }
    }

    /*亮度*/
    private void doBrightnessTouch(float dx) {
        // On API 23 and up, the first swipe without write permission asks the host once and stops.
        // Later calls return at the first check until onWindowFocusChanged clears the flag and the
        // count.
        brightnessTouchCount++;
        System.out.println(" --> EVPCV doBrightnessTouch count = " + brightnessTouchCount);
        if (writeSettingsRequested && brightnessTouchCount > 1) {
            return;
        }
        if (!writeSettingsRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(getContext().getApplicationContext())) {
            writeSettingsRequested = true;
            // The permission listener must be set before such a swipe, because it is called here
            // without a null check.
            writeSettingsPermissionListener.onPermissionRequested();
            return;
        }
        if (touchMode != TOUCH_MODE_NONE && touchMode != TOUCH_MODE_DOWN_BRIGHTNESS)
            return;
        touchMode = TOUCH_MODE_DOWN_BRIGHTNESS;
        // The first brightness swipe fixes an explicit window level for later steps to build on.
        if (brightnessUnsaved)
            saveBrightnessSettings();
        touchMode = TOUCH_MODE_DOWN_BRIGHTNESS;
        // Upward drags, which give a negative dx, brighten. A 216 px step on a 1080 px side adds
        // 0.2.
        changeBrightness(-dx / screenSize);
    }

    // Adds the step to the window's level and keeps the result between 0.01 and 1. For example,
    // 0.5 plus 0.2 gives 0.7, shown as 70 percent with the fifth icon.
    private void changeBrightness(float dx) {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity act = (Activity) getContext();
        WindowManager.LayoutParams windowLayoutParams = act.getWindow().getAttributes();

        float currBrightness = windowLayoutParams.screenBrightness + dx;
        currBrightness = Math.min(Math.max(currBrightness, 0.01f), 1f);
        setWindowBrightness(currBrightness);
        int percGesture = Math.round(currBrightness * 100);

        showCenterInfo(getContext().getString(R.string.brightness_changing, percGesture), getBrightnessIcon(percGesture));
    }

    // Seven icons in 15-point bands: up to 15 gives the first, 16 to 30 the second, and anything
    // above 90 the seventh.
    private @DrawableRes int getBrightnessIcon(int percGesture) {
        @DrawableRes int icon;
        if (percGesture <= 15)
            icon = R.drawable.ic_brightness_1_white_36dp;
        else if (percGesture <= 30)
            icon = R.drawable.ic_brightness_2_white_36dp;
        else if (percGesture <= 45)
            icon = R.drawable.ic_brightness_3_white_36dp;
        else if (percGesture <= 60)
            icon = R.drawable.ic_brightness_4_white_36dp;
        else if (percGesture <= 75)
            icon = R.drawable.ic_brightness_5_white_36dp;
        else if (percGesture <= 90)
            icon = R.drawable.ic_brightness_6_white_36dp;
        else
            icon = R.drawable.ic_brightness_7_white_36dp;
        return icon;
    }


    /*音量*/
    private void doVolumeTouch(float dx) {
        // startVolume is a float that carries the fractional part from one step to the next, so
        // slow swipes still change the volume.
        if (touchMode != TOUCH_MODE_NONE && touchMode != TOUCH_MODE_DOWN_VOLUME)
            return;
        int oldVolume = (int) startVolume;
        touchMode = TOUCH_MODE_DOWN_VOLUME;
        // Scaled so that the full short side spans the whole range. With a maximum of 15 and a
        // 1080 px side, an upward 108 px step adds 1.5, taking 7 to 8.5 and setting 8.
        float delta = -dx / screenSize * maxVolume;
        startVolume += delta;
        int vol = (int) Math.min(Math.max(startVolume, 0), maxVolume);
        // A zero step changes nothing and shows nothing.
        if (delta != 0f) {
            showVolumeChange(vol, vol > oldVolume);
        }
    }

    // Sets the volume silently first, and repeats the call with the system volume UI only when the
    // stream ends up at another value. The percent is an integer, so 8 of 15 shows 53. The mute
    // icon is used when the stream ends at 0.
    private void showVolumeChange(int volume, boolean isVolumeUp) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume != currVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
        touchMode = TOUCH_MODE_DOWN_VOLUME;
        int percGesture = (volume * 100) / maxVolume;
        @DrawableRes int icon = R.drawable.ic_volume_mute_white_36dp;
        if (currVolume > 0)
            icon = isVolumeUp ? R.drawable.ic_volume_up_white_36dp : R.drawable.ic_volume_down_white_36dp;
        showCenterInfo(getContext().getString(R.string.volume_changing, percGesture), icon);
    }

    private void showCenterInfo(String text, @DrawableRes int icon) {
        centerInfoView.setVisibility(VISIBLE);
        centerInfoView.setText(text);
        centerInfoView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        centerInfoView.setCompoundDrawablesWithIntrinsicBounds(null,
                ContextCompat.getDrawable(getContext(), icon),
                null, null);
    }

    // Keeps whatever text colour the view already has; the current-time part is coloured by a span
    // from buildTimeText.
    private void showSeekInfo(long time, @DrawableRes int icon) {
        centerInfoView.setVisibility(VISIBLE);
        centerInfoView.setText(buildTimeText(time));
        centerInfoView.setCompoundDrawablesWithIntrinsicBounds(null,
                ContextCompat.getDrawable(getContext(), icon),
                null, null);
    }

    // Produces text such as 00:30 / 02:00. The span covers everything before the slash, trailing
    // space included, in the theme's colorAccent, or colour 0 if the theme has none.
    private CharSequence buildTimeText(long time) {

        long length = player == null ? 0L : player.getDuration();
        StringBuilder builder = new StringBuilder(formatTime(time));
        builder.append(" / ");
        builder.append(formatTime(length));
        int idx = builder.indexOf("/");
        SpannableString spannable = new SpannableString(builder.toString());

        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[] { R.attr.colorAccent };
        TypedArray array = getContext().obtainStyledAttributes(typedValue.data, attribute);
        int color = array.getColor(0, 0);
        array.recycle();

        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannable.setSpan(span, 0, idx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // Called on lift only when a gesture mode was active, so plain taps leave the centre text
    // alone.
    private void hideCenterInfo() {
        centerInfoView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        centerInfoView.setVisibility(GONE);
    }

    private AudioManager audioManager;
    private int maxVolume;
    private float startVolume;

    // maxVolume is read only when the service is available; otherwise it keeps its earlier value.
    private void initAudioManager() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    // Keeps at most two earlier tap times. A tap within AppConfig.TAP_INTERVAL_MS of the previous
    // one extends the run, and a longer gap restarts it from this tap. With a 300 ms interval,
    // taps at 0, 200 and 450 ms give a last gap of 250, so the list is cleared, the player stopped
    // and onSwitchPath called.
    private void recordTap(final Long time) {
        switch (tapTimestamps.size()) {
            case 0:
                break;
            case 1:
                if (time - tapTimestamps.get(0) >= AppConfig.TAP_INTERVAL_MS)
                    tapTimestamps.clear();
                break;
            case 2:
                if (time - tapTimestamps.get(1) < AppConfig.TAP_INTERVAL_MS) {
                    tapTimestamps.clear();
                    if (player != null)
                        player.stop();
                    switchPathListener.onSwitchPath();
                    return;
                } else {
                    tapTimestamps.clear();
                }
                break;
            default:
                return;
        }

        tapTimestamps.add(time);
    }

    private List<Long> tapTimestamps = new ArrayList<>();

    // One instance serves the player, the seek bar and every clickable view, so all of them act on
    // the same state of the outer view.
    private final class ComponentListener implements Player.Listener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are acted on here; the actual seek waits for onStopTrackingTouch.
            if (fromUser) {
                ExoVideoPlaybackControlView.this.seekBar.setProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // While dragging, the bars stay up, and seeking stops updateProgress from overwriting
            // the current-time text.
            removeCallbacks(ExoVideoPlaybackControlView.this.hideAction);
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            // The bar value is mapped back to milliseconds, so 500 of a 120000 ms item seeks to
            // 60000; then the hide timer restarts.
            player.seekTo(progressToPosition(seekBar.getProgress()));
            resetHideTimeout();
        }

        @Override
        public void onClick(View view) {
            // The three popup branches open only when their listener is set and their names are
            // non-empty. An empty list returns before the hide timer is restarted.
            if (playButton == view) {
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            } else if (displayNameView == view && changeSourceListener != null) {
                // The full-screen button has no action of its own and is handled like a tap below.
                if(sourceNames == null || sourceNames.size() == 0)
                    return;
                popupType = SOURCE_POPUP_TYPE;
                setupSourcePopup();
            } else if (resolutionView == view && changeResolutionListener != null) {
                if(resolutionNames == null || resolutionNames.size() == 0)
                    return;
                popupType = RESOLUTION_POPUP_TYPE;
                setupResolutionPopup();
            } else if (ratioButton == view && changeRatioListener != null) {
                if(ratioNames == null || ratioNames.size() == 0)
                    return;
                popupType = RATIO_POPUP_TYPE;
                setupRatioPopup();
            } else if(returnButton == view && finishListener != null) {
                finishListener.onClick(view);
            } else if(view != topWrapper && view != bottomWrapper){
                recordTap(SystemClock.uptimeMillis());
                if (topWrapper.getVisibility() == VISIBLE) {
                    hideControls();
                } else {
                    showControls();
                }
            }
            // Opening a popup, toggling the bars, playing or pausing, and returning all restart
            // the hide timer.
            resetHideTimeout();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);
            // Playback that starts at the position updateProgress last saw shows the bars without
            // a timeout; any other change hides visible bars.
            if (isPlaying && lastPositionMs == player.getCurrentPosition()) {
                showControllerOnly();
            } else if (isControlsVisible()) {
                hideControls();
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);
            updatePlayButton();
            updateProgress();
            // Buffering or idle shows the bars without a timeout, together with the spinner.
            // Because && binds before ||, the second test reads (ready and playWhenReady) or
            // ended. Ready while paused matches neither branch, so the bars and the spinner stay
            // as they were.
            if(playbackState == STATE_BUFFERING || playbackState == STATE_IDLE) {
                showControllerOnly();
                showLoading(true);
            }else if(playbackState == STATE_READY && player.getPlayWhenReady() || playbackState == STATE_ENDED) {
                showLoading(false);
                hideControls();
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            // A jump within or between windows refreshes seekability and restarts the progress
            // loop from the new position.
            updateSeekBarEnabled();
            updateProgress();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // A new timeline can change both seekability and duration, so both are refreshed.
            updateSeekBarEnabled();
            updateProgress();
        }
    }
}
