/*
 * Lists HDCP versions 1.1 through 2.3 plus NO_PORTS and HDCP_NONE. Constants are declared out of
 * version order, for example V1_4 before V2_3 before V1_2, so ordinal order cannot compare
 * versions.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum Hdcp implements NamedEnum {
	HDCP_V1_4 ("HDCP_V1_4"),
	HDCP_V2_3 ("HDCP_V2_3"),
	HDCP_V1_2 ("HDCP_V1_2"),
	HDCP_V2_1 ("HDCP_V2_1"),
	HDCP_V1_3 ("HDCP_V1_3"),
	HDCP_V2_2 ("HDCP_V2_2"),
	NO_PORTS ("NO_PORTS"),
	HDCP_V1_1 ("HDCP_V1_1"),
	HDCP_V2_0 ("HDCP_V2_0"),
	HDCP_NONE ("HDCP_NONE");
	
	public final String strValue;
	
	Hdcp(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}
