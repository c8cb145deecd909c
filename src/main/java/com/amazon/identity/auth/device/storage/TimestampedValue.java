/*
 * Pairs a value with a timestamp and dirty and deleted flags, for tracking changes that need
 * syncing. The timestamp is cloned on the way in and on the way out, so no caller can change it.
 * The value can change only through a new instance, while dirty is cleared by a matching or later
 * sync date. equals, hashCode and copy each take in all four fields.
 */
package com.amazon.identity.auth.device.storage;

import com.amazon.identity.auth.device.utils.ArgumentChecks;
import com.amazon.identity.auth.device.utils.DeepCopyable;
import com.amazon.identity.auth.device.utils.ValueUtils;

import java.util.Date;
import java.util.Locale;

public class TimestampedValue<T> implements DeepCopyable
{
    private final T mValue;
    private final Date timestamp;
    private boolean dirty;
    private boolean deleted;
    
    /**
     * The date must not be null, but the value may be; the date is cloned so later edits to the
     * caller's Date leave this timestamp as it was.
     */
    public TimestampedValue(final T mValue, final Date date, final boolean dirty, final boolean deleted) {
        super();
        ArgumentChecks.checkNotNull(date, "dateTime");
        this.mValue = mValue;
        this.timestamp = (Date)date.clone();
        this.dirty = dirty;
        this.deleted = deleted;
    }
    
    /**
     * Clears dirty only on an exact millisecond match, e.g. timestamp 1000 with date 1000 clears
     * it, but 999 or 1001 keeps it set.
     */
    public void markSynced(final Date date) {
        if (this.timestamp.equals(date)) {
            this.dirty = false;
        }
    }
    
    public void markSyncedUpTo(final Date date) {
        // Clears dirty when the timestamp is at or before the date, e.g. timestamp 1000 clears for
        // date 1000 or 1500 but not for 999.
        if (!this.timestamp.after(date)) {
            this.dirty = false;
        }
    }
    
    public boolean isNewerThan(final Date date) {
        // A null date counts as no earlier timestamp, so this value is taken as newer.
        return date == null || this.timestamp.after(date);
    }
    
    @Override
    public DeepCopyable duplicate() {
        return this.copy();
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final TimestampedValue timestampedValue = (TimestampedValue)o;
        return this.deleted == timestampedValue.deleted && this.dirty == timestampedValue.dirty && this.getTimestamp().equals(timestampedValue.getTimestamp()) && ValueUtils.equals(this.getValue(), timestampedValue.getValue());
    }
    
    public Date getTimestamp() {
        return (Date)this.timestamp.clone();
    }
    
    public boolean isDeleted() {
        return this.deleted;
    }
    
    public TimestampedValue<T> copy() {
        try {
            // The value goes through ValueUtils.deepCopy, which can throw the checked
            // CloneNotSupportedException rethrown below as unchecked.
            return new TimestampedValue<T>(ValueUtils.deepCopy(this.mValue), (Date)this.timestamp.clone(), this.dirty, this.deleted);
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public T getValue() {
        return this.mValue;
    }
    
    @Override
    public int hashCode() {
        int valueHash = 0;
        int timestampHash;
        if (this.timestamp == null) {
            timestampHash = 0;
        }
        else {
            timestampHash = this.timestamp.hashCode();
        }
        final int n = timestampHash + 31;
        // 1231 and 1237 are the hashes Boolean gives true and false.
        final int n2 = 31 * (31 * n + (this.deleted ? 1231 : 1237)) + (this.dirty ? 1231 : 1237);
        if (this.mValue != null) {
            valueHash = this.mValue.hashCode();
        }
        return n2 * 31 + valueHash;
    }
    
    public boolean isDirty() {
        return this.dirty;
    }
    
    @Override
    public String toString() {
        // The timestamp is printed as epoch milliseconds, and a null value as "None".
        return String.format(Locale.US, "Value: %s, TimeStamp: %d, Deleted: %s, Dirty: %s", this.mValue != null ? this.mValue.toString() : "None", this.timestamp.getTime(), Boolean.toString(this.deleted), Boolean.toString(this.dirty));
    }
}
