/*
 * Narrows the return type of Glide's request-option builders to GlideOptions, so chained calls
 * keep this class and its overrides. Each override calls the RequestOptions version and casts the
 * result; no option state is added here. The cast holds because the base methods return this
 * object or a clone of it, whose runtime class stays GlideOptions.
 */
package com.amazon.imdb.tv.mobile.app.images;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions implements Cloneable
{
    @Override
    public GlideOptions apply(BaseRequestOptions<?> options)
    {
        // Copies the settings of options onto this object; GlideRequests.setRequestOptions relies
        // on this to turn a plain RequestOptions into a GlideOptions.
        return (GlideOptions) super.apply(options);
    }

    @Override
    public GlideOptions autoClone()
    {
        // Once auto-clone is on, each later setter works on a copy and leaves this instance as it
        // was.
        return (GlideOptions) super.autoClone();
    }

    @Override
    public GlideOptions clone()
    {
        // Object.clone keeps the runtime class, so the copy is a GlideOptions too and the cast
        // succeeds.
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions decode(Class<?> resourceClass)
    {
        return (GlideOptions) super.decode(resourceClass);
    }

    @Override
    public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy)
    {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideOptions downsample(DownsampleStrategy strategy)
    {
        return (GlideOptions) super.downsample(strategy);
    }

    @Override
    public GlideOptions lock()
    {
        // After lock, Glide throws on any further change unless auto-clone is enabled.
        return (GlideOptions) super.lock();
    }

    @Override
    public GlideOptions onlyRetrieveFromCache(boolean flag)
    {
        return (GlideOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public GlideOptions optionalCenterCrop()
    {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideOptions optionalCenterInside()
    {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public GlideOptions optionalFitCenter()
    {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override
    public GlideOptions override(int width, int height)
    {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public GlideOptions placeholder(Drawable drawable)
    {
        return (GlideOptions) super.placeholder(drawable);
    }

    @Override
    public GlideOptions priority(Priority priority)
    {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    public <Y> GlideOptions set(Option<Y> option, Y value)
    {
        // The type parameter ties value to the option's own type, so a mismatched value fails to
        // compile.
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public GlideOptions signature(Key key)
    {
        return (GlideOptions) super.signature(key);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean skip)
    {
        return (GlideOptions) super.skipMemoryCache(skip);
    }

    @Override
    public GlideOptions useAnimationPool(boolean flag)
    {
        return (GlideOptions) super.useAnimationPool(flag);
    }

    @Override
    public GlideOptions placeholder(int resourceId)
    {
        return (GlideOptions) super.placeholder(resourceId);
    }
}
