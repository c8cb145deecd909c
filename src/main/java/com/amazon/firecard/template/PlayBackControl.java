/*
 * The playback controls a PlayBackItem can hold, serialized with class type info.
 */
package com.amazon.firecard.template;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public enum PlayBackControl {
  PLAY, PAUSE, LAUNCH
}
