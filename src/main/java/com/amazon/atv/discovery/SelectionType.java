/*
 * Two selection modes, each holding a lowercase string that getValue returns to satisfy NamedEnum.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum SelectionType implements NamedEnum
{
	EXCLUSIVE("exclusive")
	,	
	INCLUSIVE("inclusive")
	;
	
	public final String strValue;

    private SelectionType(final String strValue)
    {
        this.strValue = strValue;
    }

    @Override
    public String getValue()
	{
        return strValue;
    }

	
}
