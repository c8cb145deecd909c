/*
 * Log levels as JSON enum values; declaration order is not severity order, so ordinal comparisons
 * don't rank them.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum DebugLevel implements NamedEnum
{
	ERROR("ERROR"),

	NONE("NONE"),

	INFO("INFO"),

	DEBUG("DEBUG"),

	WARN("WARN"),;

	public final String strValue;

	private DebugLevel(final String strValue)
	{
		this.strValue = strValue;
	}

	@Override
	public String getValue()
	{
		return strValue;
	}
}
