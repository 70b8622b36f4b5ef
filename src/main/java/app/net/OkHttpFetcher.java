/*
 * Fetches a GlideUrl through an OkHttp call factory and hands Glide the response as a remote
 * InputStream. loadData copies the URL and its headers into a request, stores the callback and
 * enqueues the call; onResponse or onFailure then report to that callback. cleanup closes the kept
 * stream and body, and cancel stops the call in flight.
 */
package app.net;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.bumptech.glide.util.ContentLengthInputStream;
import com.bumptech.glide.util.Preconditions;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import com.bumptech.glide.load.model.GlideUrl;

/** 图片下载类 */
public class OkHttpFetcher implements DataFetcher<InputStream>, Callback {
  private final Call.Factory factory;

  private final GlideUrl url;

  private InputStream stream;

  private ResponseBody responseBody;

  /**
   * Volatile because cancel may run on a different thread from loadData and must see the call
   * assigned there.
   */
  private volatile Call call;

  private DataFetcher.DataCallback<? super InputStream> callback;

  public OkHttpFetcher(final Call.Factory factory, final GlideUrl url) {
    this.factory = factory;
    this.url = url;
  }

  @Override
  public void loadData(@NonNull final Priority priority, @NonNull final DataFetcher.DataCallback<? super InputStream> callback) {
    final Request.Builder builder = new Request.Builder().url(url.toStringUrl());

    for (final Map.Entry<String, String> entry : url.getHeaders().entrySet()) {
      builder.addHeader(entry.getKey(), entry.getValue());
    }

    final Request request = builder.build();
    // Stored before enqueue so the callback is in place before onResponse or onFailure can run.
    this.callback = callback;
    call = factory.newCall(request);
    call.enqueue(this);
  }

  @Override
  public void cleanup() {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (final IOException ignored) {
    }

    if (responseBody != null) {
      responseBody.close();
    }

    callback = null;
  }

  @Override
  public void cancel() {
    // Read once into a local so the null check and the cancel act on the same call.
    final Call local = call;

    if (local != null) {
      local.cancel();
    }
  }

  @NonNull
  @Override
  public Class<InputStream> getDataClass() {
    return InputStream.class;
  }

  @NonNull
  @Override
  public com.bumptech.glide.load.DataSource getDataSource() {
    return com.bumptech.glide.load.DataSource.REMOTE;
  }

  @Override
  public void onResponse(@NonNull final Call call, @NonNull final Response response) {
    // Kept even for an unsuccessful response so that cleanup still closes the body.
    responseBody = response.body();

    if (response.isSuccessful()) {
      final long contentLength = Preconditions.checkNotNull(responseBody).contentLength();
      stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
      callback.onDataReady(stream);
    } else {
      // A non-2xx status, e.g. 404, fails the load with the status message and code instead of
      // giving a stream.
      callback.onLoadFailed(new com.bumptech.glide.load.HttpException(response.message(), response.code()));
    }
  }

  @Override
  public void onFailure(@NonNull final Call call, @NonNull final IOException e) {
    if (Log.isLoggable("OkHttpFetcher", Log.DEBUG)) {
      Log.d("OkHttpFetcher", "OkHttp failed to obtain result", e);
    }

    callback.onLoadFailed(e);
  }
}
