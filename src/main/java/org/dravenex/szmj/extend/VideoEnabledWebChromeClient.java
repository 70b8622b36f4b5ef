/*
 * Moves a web page's fullscreen video into a separate container and back. When the page asks for a
 * custom view, onShowCustomView hides the normal layout, adds the view to the video container so
 * it fills it, shows that container and tells the listener. onHideCustomView reverses each step
 * and notifies the page through the saved callback. videoView is the shared state: non-null means
 * fullscreen, and both isVideoFullscreen and onBackPressed read it.
 */
package org.dravenex.szmj.extend;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.mivitec.WebPreferences;

/**
 * 网页视频全屏：页面请求全屏时隐藏非视频区域，把视频视图放入视频容器；退出时复原。
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final WebView webView;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private FullscreenListener fullscreenListener;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
    }

    public boolean isVideoFullscreen() {
        return videoView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // 设置“网页视频可全屏播放”关闭时，视频留在页面中
        if (videoView != null || !WebPreferences.INSTANCE.getFullscreenVideoInWebUi()) {
            // A refused request still calls onCustomViewHidden, so the page learns that no
            // fullscreen view was taken.
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE, unlike GONE, keeps the normal layout's space in the hierarchy while the video
        // container is shown.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Returns early when not fullscreen, so repeated calls neither touch the views nor notify
        // anyone.
        if (videoView == null) {
            return;
        }
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.GONE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // videoView is cleared before the page callback and the listener run, so both see
        // isVideoFullscreen() return false.
        videoView = null;
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
            videoViewCallback = null;
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The same loading view is handed to WebView on every call.
        return loadingView;
    }

    /** 全屏时退出全屏并返回 true；否则返回 false，交给调用者处理返回键 */
    public boolean onBackPressed() {
        if (videoView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
