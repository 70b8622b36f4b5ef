package app.catalog;

import org.s401.szmj.R;

/** 播放器视图的 XML 属性数组（见 res/values/attrs.xml） */
public final class StyleableAttributes {
    public static final int[] exoVideoView = R.styleable.ExoVideoView;
    public static final int[] exoVideoPlaybackControlView = R.styleable.ExoVideoPlaybackControlView;
}
