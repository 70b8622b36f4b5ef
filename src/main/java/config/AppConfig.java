package config;

/** 播放控件的设置 */
public final class AppConfig {
    /** 为 true 时不显示加载进度 */
    public static final boolean USE_FAKE = false;

    /** 三击（换通道）的最大间隔，毫秒 */
    public static final long TAP_INTERVAL_MS = 500;

    private AppConfig() {
    }
}
