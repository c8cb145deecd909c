/*
 * Device serial number marker, typed as an Identifier over itself.
 */
package com.amazon.imdb.tv.identity.identity;

import com.amazon.imdb.tv.Identifier;

public interface DeviceSerialNumber extends Identifier<DeviceSerialNumber> {}
