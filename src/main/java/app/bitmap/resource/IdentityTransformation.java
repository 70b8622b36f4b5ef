/*
 * A Glide Transformation that returns the resource it is given unchanged, ignoring context and
 * target size. A single shared instance serves every type parameter. Its updateDiskCacheKey writes
 * nothing into the digest, so applying it adds nothing to a cache key.
 */
package app.bitmap.resource;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Transformation;

public final class IdentityTransformation<T> implements Transformation<T> {
    private static final Transformation<?> IDENTITY = new IdentityTransformation<>();

    private IdentityTransformation() {
    }

    @NonNull
    public static <T> IdentityTransformation<T> getInstance() {
        // The unchecked cast holds for any T because the instance keeps no state of type T.
        return (IdentityTransformation<T>) IDENTITY;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    }

    @NonNull
    @Override
    public Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight) {
        return resource;
    }
}
