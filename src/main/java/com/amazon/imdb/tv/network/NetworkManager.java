package com.amazon.imdb.tv.network;

import com.amazon.imdb.tv.GetApplicationContextQuery;
import com.amazon.imdb.tv.GetApplicationContextTokenRefreshQuery;
import com.amazon.imdb.tv.GetLinearContentQuery;
import com.amazon.imdb.tv.GetNextUpQuery;
import com.amazon.imdb.tv.GetOutAppContentGroupsQuery;
import com.amazon.imdb.tv.PlaybackContent;
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException;
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType;
import com.amazon.imdb.tv.network.exceptions.EndpointMissingException;
import com.amazon.imdb.tv.type.DeviceParameters;
import com.apollographql.apollo.api.Response;

import java.util.List;

import kotlin.coroutines.Continuation;

/** Entry point for the network manager, allowing other modules to make GraphQL requests */
public interface NetworkManager {
  /** Initializing this field loads the {@link Companion} together with the interface. */
  boolean initialized = initialize();

  /** Touches the companion instance so that it is loaded; always returns true. */
  static boolean initialize() {
    // Reading $$INSTANCE forces Companion's static initializer to run, so this check cannot fail
    // once that class has loaded.
    return Companion.$$INSTANCE != null;
  }

  /**
   * Holds nothing but its singleton. Interface fields are implicitly static, so initializing
   * NetworkManager evaluates initialized and, through it, loads this class.
   */
  final class Companion {
    /**
     * Assigned once during class initialization, which the JVM runs exactly once even when several
     * threads touch the class together.
     */
    public static final Companion $$INSTANCE = new Companion();

    /**
     * Private so that $$INSTANCE remains the only instance that can exist.
     */
    private Companion() {}
  }

  /**
   * Makes a GraphQL request for the getApplicationContext query as a coroutine.
   *
   * @param titleIds String id of media being fetched for VOD/Linear
   * @param weblabIds String ids of weblab treatments
   * @param deviceParameters DeviceParameters object
   * @return {@link com.apollographql.apollo.api.Response} from the coroutine returned.
   */
  Object getApplicationContext(
      List<String> titleIds,
      List<String> weblabIds,
      DeviceParameters deviceParameters,
      Continuation<? super Response<GetApplicationContextQuery.Data>> continuation)
      throws AccessTokenUnavailableException;

  /**
   * Makes a GraphQL request for the getApplicationContextTokenRefresh query as a coroutine.
   *
   * @param deviceParameters DeviceParameters object
   * @return {@link com.apollographql.apollo.api.Response} from the coroutine returned.
   */
  Object getApplicationContextTokenRefresh(
      DeviceParameters deviceParameters,
      Continuation<? super Response<GetApplicationContextTokenRefreshQuery.Data>> continuation)
      throws AccessTokenUnavailableException;

  /**
   * Makes a GraphQL request for the getLinearContent query as a coroutine.
   *
   * @param id that maps to linear media content
   * @return {@link com.apollographql.apollo.api.Response} from the coroutine returned.
   */
  Object getLinearContent(
      String id,
      Continuation<? super Response<GetLinearContentQuery.Data>> continuation)
      throws AccessTokenUnavailableException;

  /**
   * Makes a GraphQL request for the getNextUp query as a coroutine.
   *
   * @param titleId that maps to designated media content
   * @return {@link com.apollographql.apollo.api.Response} from the coroutine returned.
   */
  Object getNextUp(
      String titleId,
      int position,
      Continuation<? super Response<GetNextUpQuery.Data>> continuation)
      throws AccessTokenUnavailableException;

  /**
   * Sends an update stream request for VOD content.
   *
   * @param updateStreamEventType that represents the current update stream state or action. ex.
   *     playing
   * @param playbackContent for media content
   * @param playbackPosition the current playback position within media content
   * @return the {@link okhttp3.Response} for updating a VOD media stream
   */
  okhttp3.Response updateStreamForVod(
      UpdateStreamEventType updateStreamEventType,
      PlaybackContent playbackContent,
      Double playbackPosition)
      throws EndpointMissingException;

  /**
   * Sends an update stream request for linear content.
   *
   * @param updateStreamEventType that represents the current update stream state or action. ex.
   *     playing
   * @param playbackContent for media content
   * @param playbackPosition the current playback position within media content
   * @return the {@link okhttp3.Response} for updating a Linear media stream
   */
  okhttp3.Response updateStreamForLinear(
      UpdateStreamEventType updateStreamEventType,
      PlaybackContent playbackContent,
      Long playbackPosition)
      throws EndpointMissingException;

  /**
   * Makes a GraphQL request for the content groups shown as home-screen library cards.
   *
   * @return {@link com.apollographql.apollo.api.Response} from the coroutine returned.
   */
  Object getOutAppContentGroupsForFosLibraryTab(
      Continuation<? super Response<GetOutAppContentGroupsQuery.Data>> continuation)
      throws AccessTokenUnavailableException;

  /** Sets the endpoint used for bookmarking updates. */
  void updateBookmarkingEndpoint(String url);
}
