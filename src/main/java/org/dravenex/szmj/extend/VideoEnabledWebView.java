/*
 * Adds no behaviour to WebView; its two constructors allow creation from code and from layout XML,
 * as FragmentWebViewBinding's layout uses it.
 */
package org.dravenex.szmj.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** 可全屏播放网页视频的 WebView：全屏由 VideoEnabledWebChromeClient 处理 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
