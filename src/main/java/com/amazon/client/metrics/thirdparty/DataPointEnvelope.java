/*
 * Carries a DataPoint across Android Parcel boundaries by writing its name, value, sample count
 * and type ordinal, and CREATOR reads them back in that same order. convertToEnvelopes wraps a
 * whole list of points for sending.
 */
package com.amazon.client.metrics.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DataPointEnvelope implements Parcelable {

    public static final Creator<DataPointEnvelope> CREATOR = new Creator<DataPointEnvelope>() {

        @Override
        public DataPointEnvelope createFromParcel(Parcel source) {
            String name = source.readString();
            String value = source.readString();
            int samples = source.readInt();
            int type = source.readInt();
            // Only ordinals 0 through 4 are accepted. Any other value throws before the values()
            // lookup, so a bad parcel cannot pick an arbitrary type.
            if (type < 0 || type > 4) {
                throw new IllegalArgumentException("invalid datapoint "+type);
            }

            return new DataPointEnvelope(
                    new DataPoint(name, value, samples, DataPointType.values()[type]));
        }

        @Override
        public DataPointEnvelope[] newArray(int size) {
            return new DataPointEnvelope[size];
        }
    };

    public DataPoint dataPoint;

    public DataPointEnvelope(DataPoint point) {
        dataPoint = point;
    }

    public static List<DataPointEnvelope> convertToEnvelopes(final List<DataPoint> points) {
        // The size is read once and each element is fetched by index. An empty list gives an empty
        // result.
        final int size = points.size();
        final ArrayList<DataPointEnvelope> list = new ArrayList<DataPointEnvelope>(size);
        for (int i = 0; i < size; ++i) {
            list.add(new DataPointEnvelope(points.get(i)));
        }

        return list;
    }

    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. Otherwise fields are
        // misread.
        dest.writeString(dataPoint.mName);
        dest.writeString(dataPoint.mValue);
        dest.writeInt(dataPoint.getSamples());
        dest.writeInt(dataPoint.mType.ordinal());
    }
}
