/*
 * Wraps one non-null object as a Glide Resource that always reports a size of 1. Its resource
 * class is the wrapped object's runtime class. Recycling does nothing unless a subclass overrides
 * it.
 */
package app.bitmap.resource;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

public class SimpleResource<T> implements Resource<T> {
    protected final T data;

    public SimpleResource(@NonNull T data) {
        // Rejects null at construction, so get never returns null.
        this.data = com.bumptech.glide.util.Preconditions.checkNotNull(data);
    }

    @NonNull
    @Override
    public final T get() {
        return this.data;
    }

    @Override
    public void recycle() {
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @NonNull
    @Override
    public Class<T> getResourceClass() {
        return (Class<T>) this.data.getClass();
    }
}
