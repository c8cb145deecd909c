/*
 * Abstract MAPInformationProvider subclass adding no members of its own.
 */
package com.amazon.imdb.tv.identity;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

public abstract class IMDbTvMAPInformationProvider extends MAPInformationProvider {

}
