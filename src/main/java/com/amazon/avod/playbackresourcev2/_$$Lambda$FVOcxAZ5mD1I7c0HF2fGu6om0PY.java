package com.amazon.avod.playbackresourcev2;

import com.google.common.base.Function;

public final class _$$Lambda$FVOcxAZ5mD1I7c0HF2fGu6om0PY implements Function {
    public static final _$$Lambda$FVOcxAZ5mD1I7c0HF2fGu6om0PY INSTANCE = new _$$Lambda$FVOcxAZ5mD1I7c0HF2fGu6om0PY();

    @Override
    public final Object apply(Object obj) {
        // Reads mMaxLiveLookback. A null PlaybackData throws NullPointerException.
        return ((PlaybackData) obj).mMaxLiveLookback;
    }
}
