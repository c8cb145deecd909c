/*
 * Immutable wrapper for a single registration error type, fixed at construction and read back
 * through getErrorType.
 */
package com.amazon.identity.kcpsdk.auth;

/**
 * A holder for registration error.
 */
public class RegisterDeviceErrorHolder {

	private final RegisterDeviceErrorType errorType;

	public RegisterDeviceErrorHolder(RegisterDeviceErrorType errorType) {
		this.errorType = errorType;
	}

	public RegisterDeviceErrorType getErrorType() {
		return errorType;
	}

}
