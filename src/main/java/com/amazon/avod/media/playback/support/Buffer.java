package com.amazon.avod.media.playback.support;

import com.google.common.base.Preconditions;

/**
 * A virtual interface for relative buffers of media players, this is an easy way to be able to capture
 * varying buffer lengths on each player, and provide a way to unify buffers from multiple sources.
 */
public class Buffer {
    public enum Position {
        Front, 
        Back,
    }
    
    public enum Type {
        Video, 
        Audio,
    }
    
    private final Type mType;
    private final long mTimeAvailable;
    /**
     * Boxed so null can mean unknown, which zero capacity is normalized to.
     */
    private final Long mTimeCapacity;
    private final long mBytesAvailable;
    private final Long mBytesCapacity;
    
    /**
     * @return the mBytesAvailable
     */
    public long getBytesAvailable() {
        return mBytesAvailable;
    }
    
    /**
     * @return the mBytesCapacity, or null if unknown
     */
    public Long getBytesCapacity() {
        return mBytesCapacity;
    }
    
    /**
     * @return the time available in millis
     */
    public long getTimeAvailableMillis() {
        return mTimeAvailable;
    }
    
    /**
     * @return the mTimeCapacity, or null if unknown
     */
    public Long getTimeCapacity() {
        return mTimeCapacity;
    }
    
    /**
     * @return the type
     */
    public Type getType() {
        return mType;
    }
    
    /**
     * build() checks nothing, so an unset type stays null and unset available values stay 0.
     */
    private Buffer(final Builder builder) {
        this.mType = builder.mType;
        this.mTimeAvailable = builder.mTimeAvailable;
        this.mTimeCapacity = builder.mTimeCapacity;
        this.mBytesAvailable = builder.mBytesAvailable;
        this.mBytesCapacity = builder.mBytesCapacity;
    }
    
    public static class Builder {
        private Type mType;
        private long mTimeAvailable;
        private Long mTimeCapacity;
        private long mBytesAvailable;
        private Long mBytesCapacity;
        
        public Buffer build() {
            return new Buffer(this);
        }
        
        public Builder bytesAvailable(final long bytesAvailable) {
            // Negative values throw IllegalArgumentException.
            Preconditions.checkArgument(bytesAvailable >= 0, "bytesAvailable must be non negative");
            this.mBytesAvailable = bytesAvailable;
            return this;
        }
        
        // Note: normalizing zero size capacity to null as considered invalid/disabled
        public Builder bytesCapacity(final long bytesCapacity) {
            Preconditions.checkArgument(bytesCapacity >= 0, "bytesCapacity must be non negative");
            // For example, bytesCapacity(0) makes getBytesCapacity() return null.
            this.mBytesCapacity = bytesCapacity == 0 ? null : bytesCapacity;
            return this;
        }
        
        public Builder timeAvailable(final long timeAvailable) {
            Preconditions.checkArgument(timeAvailable >= 0, "timeAvailable must be non negative");
            this.mTimeAvailable = timeAvailable;
            return this;
        }
        
        // Note: normalizing zero size capacity to null as considered invalid/disabled
        public Builder timeCapacity(final long timeCapacity) {
            Preconditions.checkArgument(timeCapacity >= 0, "timeCapacity must be non negative");
            // For example, timeCapacity(0) makes getTimeCapacity() return null.
            this.mTimeCapacity = timeCapacity == 0 ? null : timeCapacity;
            return this;
        }
        
        public Builder type(final Type type) {
            // Null throws NullPointerException here; skipping this call still leaves the type
            // null.
            this.mType = Preconditions.checkNotNull(type, "buffer type");
            return this;
        }
    }
}
