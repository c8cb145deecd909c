/*
 * Wraps Glide's RequestBuilder so that chained option calls return GlideRequest instead of the
 * base type, and callers can keep chaining on this class. Each override delegates to the
 * superclass and casts the result back. The cast holds only while the superclass hands back an
 * object whose runtime class is GlideRequest.
 */
package com.amazon.imdb.tv.mobile.app.images;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Passes all four collaborators straight to RequestBuilder; transcodeClass fixes the type the
   * finished resource is delivered as.
   */
  public GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @NonNull
  public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
    // Unlike listener, this adds to any listeners already set. It returns this rather than the
    // superclass result, so chaining continues on the same instance.
    super.addListener(requestListener);
    return this;
  }

  @NonNull
  public GlideRequest<TranscodeType> apply_2(@NonNull BaseRequestOptions<?> requestOptions) {
    // The cast through the raw GlideRequest type sidesteps the generic mismatch, but it still
    // fails at run time if the returned object is not a GlideRequest.
    return (GlideRequest<TranscodeType>)(GlideRequest)super.apply(requestOptions);
  }

  @NonNull
  public GlideRequest<TranscodeType> decode(@NonNull Class<?> decodeClass) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.decode(decodeClass);
  }

  @NonNull
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.diskCacheStrategy(strategy);
  }

  @NonNull
  public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.downsample(strategy);
  }

  @NonNull
  public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
    // Replaces any previously added listeners with this one.
    return (GlideRequest<TranscodeType>)super.listener(requestListener);
  }

  @NonNull
  public GlideRequest<TranscodeType> load(@Nullable Object model) {
    // The model may be null. This Object overload takes any source type, while a String argument
    // picks the more specific String overload below.
    return (GlideRequest<TranscodeType>)super.load(model);
  }

  @NonNull
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
    // When true, the request completes only from cached data and fails rather than fetching from
    // the source.
    return (GlideRequest<TranscodeType>)(GlideRequest)super.onlyRetrieveFromCache(onlyRetrieveFromCache);
  }

  @NonNull
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.optionalCenterCrop();
  }

  @NonNull
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.optionalCenterInside();
  }

  @NonNull
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.optionalFitCenter();
  }

  @NonNull
  public GlideRequest<TranscodeType> override(int width, int height) {
    // Sets the target size in pixels instead of deriving it from the target.
    return (GlideRequest<TranscodeType>)(GlideRequest)super.override(width, height);
  }

  @NonNull
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.placeholder(drawable);
  }

  @NonNull
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.priority(priority);
  }

  @NonNull
  public GlideRequest<TranscodeType> set(@NonNull Option option, @NonNull Object value) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.set(option, value);
  }

  @NonNull
  public GlideRequest<TranscodeType> signature(@NonNull Key signature) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.signature(signature);
  }

  @NonNull
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
    return (GlideRequest<TranscodeType>)(GlideRequest)super.skipMemoryCache(skipMemoryCache);
  }

  @NonNull
  public GlideRequest<TranscodeType> useAnimationPool(boolean useAnimationPool) {
    return (GlideRequest<TranscodeType>)super.useAnimationPool(useAnimationPool);
  }


  @SuppressWarnings("unchecked")
  @NonNull
  public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
    // Same as apply_2: both call the superclass apply.
    return (GlideRequest<TranscodeType>)super.apply(requestOptions);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    // Takes a drawable resource id, whereas the Drawable overload above takes a drawable that is
    // already built.
    return (GlideRequest<TranscodeType>)super.placeholder(resourceId);
  }

  @Override
  @NonNull
  public GlideRequest<TranscodeType> load(@Nullable String model) {
    // Marked @Override, so it replaces the superclass String overload, and calls made through a
    // RequestBuilder reference still reach it.
    return (GlideRequest<TranscodeType>)super.load(model);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> clone() {
    // Object.clone keeps the runtime class, so the copy is a GlideRequest and the cast holds;
    // @CheckResult flags callers that discard the copy.
    return (GlideRequest<TranscodeType>)super.clone();
  }
}
