/*
 * The numbers 0 and 1 follow the constant order of SyeAudioTrackSwitchMode.
 */
package com.valvovik.sye.syeClient.generated.enums

/**
 * Audio track switch modes with the numbers the settings JSON uses.
 */
enum class GeneratedSwitchMode(val value: Int) {
  NewPlay(0),
  TrackChange(1)
}
