/*
 * Typed BasicEnum for startup modes, adding nothing beyond the code and name.
 */
package com.jaltatia.util.manage;

import com.jaltatia.util.BasicEnum;

public class StartupModeEnum
	extends BasicEnum
{
	public StartupModeEnum( int code, String name )
	{
		super( code, name );
	}
}
