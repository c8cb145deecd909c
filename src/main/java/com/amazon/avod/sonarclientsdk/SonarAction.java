package com.amazon.avod.sonarclientsdk;

/**
 * A mitigation the SDK hands back to its host through {@link SonarClientSDK#receiveAction}.
 */
public interface SonarAction {
}
