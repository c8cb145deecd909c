/*
 * Holds one instance reachable only through SingletonHolder; the private constructors prevent any
 * other instance.
 */
package com.amazon.avod.media.playback.render;

public class AudioOutputSettings {
    private AudioOutputSettings() {
    }

    public static class SingletonHolder {
        public static final AudioOutputSettings mAudioOutputSettings = new AudioOutputSettings();

        private SingletonHolder() {
        }
    }
}
