/*
 * Declares every localizable string as an enum constant pairing a translation key with a bundled
 * Android string resource. StringStore.getAllStringIds walks values() in declaration order to
 * collect the keys, so a new constant joins that list with no other change. Most keys are
 * imdbtv_mobile_ plus the resource name. The code relies only on the id string, not on the
 * constant name.
 */
package com.amazon.imdb.tv.mobile.app.translation;

import com.amazon.imdb.tv.mobile.app.R;

/**
 * All IMDbTV Localization strings keys
 */
public enum IMDbTVStrings {
    /**
     * The first argument is the key returned by getAllStringIds. The second is the compiled
     * resource id from R.string. Both are fixed when the constant is created.
     */
    APP_NAME("imdbtv_mobile_app_name", R.string.app_name),
    NEXT_UP_TITLE("imdbtv_mobile_next_up_title", R.string.next_up_title),
    NEXT_UP_WATCH_CREDIT("imdbtv_mobile_next_up_watch_credit", R.string.next_up_watch_credit),
    NEXT_UP_IMAGE_CONTENT_DESCRIPTION("imdbtv_mobile_next_up_image_content_description", R.string.next_up_image_content_description),
    WATCH_FROM_BEGINNING("imdbtv_mobile_watch_from_beginning", R.string.watch_from_beginning),
    AUDIO("imdbtv_mobile_audio", R.string.audio),
    AUDIO_UNAVAILABLE("imdbtv_mobile_audio_unavailable", R.string.audio_unavailable),
    SUBTITLES("imdbtv_mobile_subtitles", R.string.subtitles),
    SUBTITLES_UNAVAILABLE("imdbtv_mobile_subtitles_unavailable", R.string.subtitles_unavailable),
    TITLE("imdbtv_mobile_title", R.string.title),

    AUDIO_FOCUS_DELAYED_TOAST_MSG("imdbtv_mobile_audio_focus_delayed_toast_msg", R.string.audio_focus_delayed_toast_msg),
    CHANNEL_NAME_FALLBACK("imdbtv_mobile_channel_name_fallback", R.string.channel_name_fallback),

    WEBVIEW_CLOSE("imdbtv_mobile_webview_close", R.string.webview_close),
    WEBVIEW_BACK("imdbtv_mobile_webview_back", R.string.webview_back),

    /**
     * In this block each _MSG constant's key ends in _message, not _msg, so a key cannot be
     * derived from the constant name; read it from id.
     */
    PLAYER_SDK_FAILED_TITLE("imdbtv_mobile_player_sdk_failed_title", R.string.player_sdk_failed_title),
    PLAYER_SDK_FAILED_MSG("imdbtv_mobile_player_sdk_failed_message", R.string.player_sdk_failed_message),
    PLAYER_SDK_FAILED_BUTTON("imdbtv_mobile_player_sdk_failed_button", R.string.player_sdk_failed_button),
    MAP_ERROR_TITLE("imdbtv_mobile_map_error_title", R.string.map_error_title),
    MAP_ERROR_MSG("imdbtv_mobile_map_error_message", R.string.map_error_message),
    MAP_ERROR_BUTTON("imdbtv_mobile_map_error_button", R.string.map_error_button),
    MAP_NETWORK_ERROR_TITLE("imdbtv_mobile_map_network_error_title", R.string.map_network_error_title),
    MAP_NETWORK_ERROR_MSG("imdbtv_mobile_map_network_error_message", R.string.map_network_error_message),
    MAP_NETWORK_ERROR_BUTTON("imdbtv_mobile_map_network_error_button", R.string.map_network_error_button),
    PLAYER_ERROR_BUTTON("imdbtv_mobile_player_error_button", R.string.player_error_button),
    PLAYBACK_TOKEN_UNAVAILABLE_TITLE("imdbtv_mobile_playback_token_unavailable_title", R.string.playback_token_unavailable_title),
    PLAYBACK_TOKEN_UNAVAILABLE_MSG("imdbtv_mobile_playback_token_unavailable_message", R.string.playback_token_unavailable_message),
    PLAYBACK_TOKEN_UNAVAILABLE_BUTTON("imdbtv_mobile_playback_token_unavailable_button", R.string.playback_token_unavailable_button),
    /**
     * GENERIC_PLAYER repeats the title, message and button triple used by the MAP and
     * PLAYBACK_TOKEN groups above, with the same _MSG to _message key mapping.
     */
    GENERIC_PLAYER_TITLE("imdbtv_mobile_generic_player_title", R.string.generic_player_title),
    GENERIC_PLAYER_MSG("imdbtv_mobile_generic_player_message", R.string.generic_player_message),
    GENERIC_PLAYER_BUTTON("imdbtv_mobile_generic_player_button", R.string.generic_player_button),

    OPTIONS_MENU("imdbtv_mobile_options_menu", R.string.options_menu),
    BACK("imdbtv_mobile_back", R.string.back),
    REWIND("imdbtv_mobile_rewind", R.string.rewind),
    FAST_FORWARD("imdbtv_mobile_fast_forward", R.string.fast_forward),
    PAUSE("imdbtv_mobile_pause", R.string.pause),
    PLAY("imdbtv_mobile_play", R.string.play),
    CLOSE("imdbtv_mobile_close", R.string.close),
    SEASON("imdbtv_mobile_season", R.string.season),
    EPISODE("imdbtv_mobile_episode", R.string.episode),
    AD_INFO("imdbtv_mobile_ad_info", R.string.ad_info),
    ADS_PLAYER_CHROME_TITLE("imdbtv_mobile_ads_player_chrome_title", R.string.ads_player_chrome_title),

    STREAM_ON_WIFI_WARNING_DIALOG_TITLE("imdbtv_mobile_stream_on_wifi_warning_dialog_title", R.string.stream_on_wifi_warning_dialog_title),
    STREAM_ON_WIFI_WARNING_DIALOG_MSG("imdbtv_mobile_stream_on_wifi_warning_dialog_message", R.string.stream_on_wifi_warning_dialog_message),
    STREAM_ON_WIFI_WARNING_DIALOG_BACK_TO_DETAIL_BUTTON("imdbtv_mobile_stream_on_wifi_warning_dialog_back_to_detail_button", R.string.stream_on_wifi_warning_dialog_back_to_detail_button),
    /**
     * This constant's name contains BACK_USE, but its key and resource end in _use_cellular_data,
     * so id is the value to match.
     */
    STREAM_ON_WIFI_WARNING_DIALOG_BACK_USE_CELLULAR_DATA("imdbtv_mobile_stream_on_wifi_warning_dialog_use_cellular_data", R.string.stream_on_wifi_warning_dialog_use_cellular_data),

    /**
     * Title, message and button for the cellular data dialog, laid out like the Wi-Fi warning
     * group above.
     */
    USE_CELLULAR_DATA_DIALOG_TITLE("imdbtv_mobile_use_cellular_data_dialog_title", R.string.use_cellular_data_dialog_title),
    USE_CELLULAR_DATA_DIALOG_MESSAGE("imdbtv_mobile_use_cellular_data_dialog_message", R.string.use_cellular_data_dialog_message),
    USE_CELLULAR_DATA_DIALOG_BUTTON("imdbtv_mobile_use_cellular_data_dialog_button", R.string.use_cellular_data_dialog_button),

    //SocialShare
    SOCIAL_SHARE_MESSAGE("imdbtv_mobile_social_share_message", R.string.social_share_message),
    /**
     * The constant name says FREEVEE, but the key and resource are imdbtv_mobile_open_app and
     * open_app.
     */
    OPEN_FREEVEE("imdbtv_mobile_open_app", R.string.open_app),
    REMOVE_FROM_HOME("imdbtv_mobile_remove_from_home", R.string.remove_from_home),
    
    // Freevee Omega
    FREEVEE_MOBILE_OMEGA_TITLE("freevee_mobile_omega_title", R.string.freevee_mobile_omega_title),
    FREEVEE_MOBILE_OMEGA_COUNTDOWN("freevee_mobile_omega_countdown", R.string.freevee_mobile_omega_countdown),
    FREEVEE_MOBILE_OMEGA_DETAILS("freevee_mobile_omega_details", R.string.freevee_mobile_omega_details),
    FREEVEE_MOBILE_OMEGA_PRIME_BUTTON("freevee_mobile_omega_prime_button", R.string.freevee_mobile_omega_prime_button),
    FREEVEE_MOBILE_OMEGA_FREEVEE_BUTTON("freevee_mobile_omega_freevee_button", R.string.freevee_mobile_omega_freevee_button);

    /**
     * Translation key; it is public final and read directly, with no getter.
     */
    public final String id;
    /**
     * Resource id resolved from R.string at build time, exposed both as this field and through
     * getDefaultStringResourceId.
     */
    public final int defaultStringResourceId;

    IMDbTVStrings(String id, int defaultStringResourceId) {
        this.id = id;
        this.defaultStringResourceId = defaultStringResourceId;
    }

    public int getDefaultStringResourceId() {
        return defaultStringResourceId;
    }
}
