/*
 * Typed BasicEnum for shutdown modes, adding nothing beyond the code and name.
 */
package com.jaltatia.util.manage;

import com.jaltatia.util.BasicEnum;

public class ShutdownModeEnum
	extends BasicEnum
{
	public ShutdownModeEnum( int code, String name )
	{
		super( code, name );
	}
}
