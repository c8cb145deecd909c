package com.amazon.imdb.tv.mobile.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Requests built here come out as GlideRequest, so callers keep typed chaining.
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * The cast succeeds only if super builds its request through the overridden as(). Otherwise it
     * throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // Override the super-class method to return GlideRequest<Bitmap> instead of RequestBuilder<Bitmap>.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        // Override the super-class method to return GlideRequest<Drawable> instead of RequestBuilder<Drawable>.
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Override the super-class method to return GlideRequest<ResourceType> instead of RequestBuilder<ResourceType>.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // Override the super-class method to require RequestOptions that are associated with this GlideRequests instance.
        if (requestOptions instanceof GlideOptions) {
            // A GlideOptions argument is stored as given, not copied.
            super.setRequestOptions(requestOptions);
        } else {
            // Any other RequestOptions is copied into a fresh GlideOptions. The stored defaults
            // therefore always have that type, and the caller's object is not kept.
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        // Override the super-class method to return GlideRequest<Drawable> instead of RequestBuilder<Drawable>.
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        // Override the super-class method to return GlideRequest<Drawable> instead of RequestBuilder<Drawable>.
        return (GlideRequest<Drawable>) super.load(model);
    }
}
