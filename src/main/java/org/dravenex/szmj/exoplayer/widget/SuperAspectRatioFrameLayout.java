/*
 * Sizes a FrameLayout to a given width-to-height ratio after a first normal measure pass.
 * setAspectRatio and setResizeMode request a new layout only when the value actually changes.
 * onMeasure lets the parent measure first. Unless the ratio is unset or the mode is fill, it then
 * changes one side to match the ratio and measures again with exact sizes.
 */
package org.dravenex.szmj.exoplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 按视频宽高比布局的容器。模式：0 原始（完整显示）、1 全屏（铺满）、2 高度自适应（宽度占满，按比例定高）、
 * 3 宽度自适应（高度占满，按比例定宽）。
 */
public class SuperAspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 1;
    public static final int RESIZE_MODE_FIXED_WIDTH = 2;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 3;

    private float aspectRatio;
    /**
     * The default is FILL, so no ratio is applied until another mode is set.
     */
    private int resizeMode = RESIZE_MODE_FILL;

    public SuperAspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public SuperAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of zero or less counts as unset and leaves the first measurement in place.
        if (aspectRatio <= 0 || resizeMode == RESIZE_MODE_FILL) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Skipping zero sizes avoids dividing by a zero height when computing viewRatio.
        if (width == 0 || height == 0) {
            return;
        }
        float viewRatio = (float) width / height;
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                // The result is not clamped to the measured height; e.g. width 1080 with ratio 0.5
                // gives height 2160.
                height = (int) (width / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * aspectRatio);
                break;
            default:
                // Example: a 1080x1920 area gives viewRatio 0.5625; a 16:9 video (about 1.778) is
                // wider, so height becomes 1080 / 1.778 = 607 and width stays 1080.
                if (aspectRatio > viewRatio) {
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
                break;
        }
        // The second pass with EXACTLY specs makes the children measure against the adjusted size.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
