/*
 * Passes messages to the page's JavaScript through AppletMain.jsObject, and to standard output
 * when no page object is set.
 */
package com.fentalia.softphone.ic.utils;

import com.fentalia.softphone.ic.AppletMain;

public class WebJSU
{

	public static void logInvoke(String msg)
	{
		System.out.println(msg);
	}

	// 把示忙原因列表交给页面的JavaScript
	public static void JSSetAuxReasonCodes(String codeList)
	{
		if (AppletMain.jsObject == null)
			logInvoke("###############JSSetAuxReasonCodes(" + codeList + "): no page####");
		else
			AppletMain.jsObject.call("setAuxReasonCodes", new Object[] { codeList });
	}
}
