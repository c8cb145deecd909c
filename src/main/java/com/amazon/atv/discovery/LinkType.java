package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Identifies the type of a link
 * <p>
 * Different link types can have entirely different meanings and the expectation is that
 * when following a link, a client understands what type of link it is just followed. If a client sees
 * a link type that is unrecognized, that client should treat this link as opaque. This may mean
 * a client decides to not render the UI element associated with a link of an unknown type or render the
 * UI element in a non-navigational context.
 */
public enum LinkType implements NamedEnum
{
    /**
     * Link will open an AIV page
     */
    BROWSE("browse"),
    /**
     * Link will open a settings screen
     */
    SETTINGS("settings"),
    /**
     * Link will open url outside of AIV app
     */
    EXTERNALLINK("externalLink"),
    /**
     * Link will open/play video clip
     */
    YVL("yvl"),
    /**
     * Link will open an external application
     */
    EXTERNALAPP("externalApp"),
    /**
     * Link will sign user up for a service
     */
    SIGNUP("signup"),
    /**
     * Link will open an AIV page
     */
    ENTITY("entity"),
    /**
     * Link will open different place in application
     */
    INAPPLINK("inAppLink"),
    /**
     * Link will open drill-down branch in application
     */
    SHOWCASE("showcase"),
    /**
     * Link will open a special landing page.  Only display when an app opens.
     */
    LANDING("landing"),
    /**
     * Link shows an in-app message. Does not open an activity.
     */
    INAPPMESSAGE("inAppMessage"),
    /**
     * Link will open registration activity
     */
    REGISTRATION("registration"),
    /**
     * Link will open X-Ray view
     */
    XRAY("xray"),
    /**
     * Link does not present a target. Should be treated as no link
     */
    NONE("none"),
    /**
     * Link will open download activity
     */
    DOWNLOADS("downloads"),
    /**
     * Link will open help/FAQ activity
     */
    HELP("help"),
    /**
     * Link will start recently watched activity
     */
    RECENTLYWATCHED("recentlyWatched"),
    /**
     * Link will open search activity
     */
    SEARCH("search"),
    /**
     * Link will open a Watchlist representing the user's saved video catalog items
     */
    WATCHLIST("watchlist"),
    /**
     * Link will sign user up for Amazon Prime
     */
    PRIMESIGNUP("primeSignup"),
    /**
     * Link will open deregistration activity
     */
    DEREGISTRATION("deregistration"),
    /**
     * Link will open detail page webview
     */
    DETAIL("detail"),
    /**
     * Link will open an Input Overlay with zoomInTitle as the initial value
     */
    CLIENT_SEARCH_INPUT("clientSearchInput"),
    /**
     * Link will perform a zoomInSearch
     */
    ZOOM_IN("zoomIn"),
    /**
     * Link will open the player with provided focusData
     */
    PLAYER("player"),
    /**
     * Link will open a landing pages ("home" or whitelisted pages) and deeplink to inner webview contents
     */
    HOME("home");

    /**
     * The string form used in JSON. It is camelCase and not the constant name, for example
     * EXTERNALLINK is "externalLink" and CLIENT_SEARCH_INPUT is "clientSearchInput". Changing it
     * changes which JSON value maps to the constant. Renaming the constant does not.
     */
    public final String strValue;

    /**
     * Each constant's string is fixed here and must stay unique, or two constants would share one
     * JSON value.
     */
    LinkType(final String strValue) {
        this.strValue = strValue;
    }


    @Override
    @Nonnull
    public String getValue() {
        // NamedEnum callers get strValue, not name(). Code that compares against JSON strings must
        // use this, because name() gives "EXTERNALLINK" where the JSON value is "externalLink".
        return strValue;
    }
}
