/*
 * A reason code whose name is the given code string and whose display name is always null.
 */
package com.fentalia.softphone.ic.model;

import com.jaltatia.ic.sdk.ReasonCode;

public class ReasonCodeImpl implements ReasonCode
{

	private String _code;

	public ReasonCodeImpl(String code)
	{
		_code = code;
	}

	public String getName()
	{
		return _code;
	}

	public String getDisplayName()
	{
		return null;
	}
}
