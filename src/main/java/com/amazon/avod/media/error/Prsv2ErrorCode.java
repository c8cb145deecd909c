package com.amazon.avod.media.error;

/**
 * prsv2 specific error codes.
 */
public enum Prsv2ErrorCode {

	Denied("Denied"),
	ConcurrencyLimitBreached("Denied.ConcurrencyLimitBreached"),
	Fault("Fault"),
	Timeout("Fault.Timeout"),
	Invalid("Invalid"),
	PlaybackEnvelopeExpired("PlaybackEnvelope.Expired"),
	PlaybackEnvelopeInvalid("PlaybackEnvelope.Invalid");
	
	public final String mValue;

	private Prsv2ErrorCode(final String prsErrorName) {
		mValue = prsErrorName;
	}

	
	/**
	 * Returns the enum entry that matches the given string.
	 * @param prsError The string representation of the Prsv2ErrorCode to return.
	 * @return the Prsv2ErrorCode that represents prsError. Returns Prsv2ErrorCode.Invalid if there is no match.
	 */
	public static Prsv2ErrorCode fromString(String prsError) {
		// The match is exact and case-sensitive against mValue, not against the constant name.
		// Null, unknown strings and "Invalid" itself all return Invalid, so callers cannot tell
		// them apart.
		for (Prsv2ErrorCode err : Prsv2ErrorCode.values()) {
			if (err.mValue.equals(prsError)) {
				return err;
			}
		}
		
		return Invalid;
	}	
}
