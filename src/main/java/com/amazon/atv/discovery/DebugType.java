/*
 * Kinds of debug data, each sent as the same string as its constant name; DependencyException
 * parses them with EnumParser as keys of its debugAttributes map.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum DebugType implements NamedEnum
{
	COLLECTION("COLLECTION"),

	AWARENESS_TRANSACTION("AWARENESS_TRANSACTION"),

	AUTOBOT_TRANSACTION("AUTOBOT_TRANSACTION"),

	REQUEST_INFO("REQUEST_INFO"),

	LOG("LOG"),

	CHURCHILL_TRANSACTION("CHURCHILL_TRANSACTION"),

	CUSTOMER_INFO("CUSTOMER_INFO"),

	SCHEDULING_LOGS("SCHEDULING_LOGS"),

	WPOS_TRANSACTION("WPOS_TRANSACTION"),;

	public final String strValue;

	private DebugType(final String strValue)
	{
		this.strValue = strValue;
	}

	@Override
	public String getValue()
	{
		return strValue;
	}
}
