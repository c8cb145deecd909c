/*
 * Names two kinds of ad stitching segment info, List and Base, each exposing its matching string
 * through getValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum AdStitchingSegmentInfoType implements NamedEnum {
	List("List"),
	Base("Base");
	
	public final String strValue;
	
	AdStitchingSegmentInfoType(final String strValue) {
		this.strValue = strValue;
	}
	
	@Override
	public String getValue() {
		return strValue;
	}
}
