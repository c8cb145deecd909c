// Stand-in for the Fire OS system metrics service client (com.amazon.firemetrics); not on a plain JVM.
package com.amazon.firemetrics;

import java.util.ArrayList;
import java.util.List;

/** A status metric: program, source and the items it names. */
public class StatusMetric {
    private final String mProgram;
    private final String mSource;
    private final List<String> mItems = new ArrayList<>();

    public StatusMetric(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public StatusMetric addItem(String item) {
        mItems.add(item);
        return this;
    }

    public String getProgram() {
        return mProgram;
    }

    public String getSource() {
        return mSource;
    }

    public List<String> getItems() {
        return mItems;
    }
}
