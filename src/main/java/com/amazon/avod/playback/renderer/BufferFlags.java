package com.amazon.avod.playback.renderer;

/**
 * Constants defining MediaBuffer flags.
 */
public class BufferFlags {

    private static final int END_OF_STREAM_FLAG = 0x1;
    private static final int CODEC_CONFIG_FLAG = 0x80;
    private static final int EXTRA_DATA_PRESENT_FLAG = 0x40;

    public static final int END_OF_STREAM = generate(false, true, false);

    public static final int CODEC_CONFIG = generate(true, false, false);

    /**
     * @param extraDataPresent true if the buffer contains extra data to render.
     */
    public static int getFlags(boolean extraDataPresent) {
        return generate(false, false, extraDataPresent);
    }

    /**
     * @param codecConfig True if the buffer contains codec setup data.
     * @param endOfStream True if it marks the end of the stream
     * @param extraDataPresent True if the buffer contains extra data to render.
     */
    private static int generate(final boolean codecConfig, final boolean endOfStream, final boolean extraDataPresent) {
        // Each flag is its own bit, so they combine with OR. CODEC_CONFIG is 0x80, END_OF_STREAM
        // is 0x1, getFlags(true) is 0x40 and getFlags(false) is 0.
        int flags = codecConfig ? CODEC_CONFIG_FLAG : 0;
        flags = endOfStream ? flags | END_OF_STREAM_FLAG : flags;
        flags = extraDataPresent ? flags | EXTRA_DATA_PRESENT_FLAG : flags;
        return flags;
    }
}
