/*
 * All fields are optional and mutable; getDataPoints reads them at call time, so later changes
 * show in later calls.
 */
package com.amazon.client.metrics.thirdparty.clickstream;

import com.amazon.client.metrics.thirdparty.DataPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What was shown to the customer; only set fields become data points. */
public class ImpressionTrackingData extends ClickStreamInfo {
    public String mImpressionType;
    public String mProgramGroup;
    public Map<String, String> mImpressionMetadata;
    public List<String> mImpressionData;

    @Override
    public List<DataPoint> getDataPoints() {
        final List<DataPoint> points = new ArrayList<>();
        add(points, "impressionType", mImpressionType);
        add(points, "programGroup", mProgramGroup);
        // Metadata entries become points under their own keys; entries with null values are
        // skipped.
        if (mImpressionMetadata != null) {
            for (Map.Entry<String, String> entry : mImpressionMetadata.entrySet()) {
                add(points, entry.getKey(), entry.getValue());
            }
        }
        if (mImpressionData != null) {
            // The list is joined with ##, e.g. [a, b] gives a##b; an empty list still adds an
            // empty string.
            add(points, "impressionData", String.join("##", mImpressionData));
        }
        return points;
    }
}
