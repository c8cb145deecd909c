// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.mobi.common.ui;

/** A piece of sign-in UI waiting to be shown: its kind and where it came from. */
public class UITask {
    private final UIType mUIType;
    private final String mEntryPoint;

    public UITask(UIType uiType, String entryPoint) {
        mUIType = uiType;
        mEntryPoint = entryPoint;
    }

    public UIType getUIType() {
        return mUIType;
    }

    public String getEntryPoint() {
        return mEntryPoint;
    }
}
