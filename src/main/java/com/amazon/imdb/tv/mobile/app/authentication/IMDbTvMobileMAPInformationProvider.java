/*
 * Mobile-app subclass that adds nothing and inherits all behavior from
 * IMDbTvMAPInformationProvider.
 */
package com.amazon.imdb.tv.mobile.app.authentication;

import com.amazon.imdb.tv.identity.IMDbTvMAPInformationProvider;

public final class IMDbTvMobileMAPInformationProvider extends IMDbTvMAPInformationProvider {
}
