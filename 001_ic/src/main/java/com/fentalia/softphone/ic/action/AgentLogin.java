/*
 * Logs an agent in through a fresh ApplicationImpl for the given SDK address, stored in
 * AppletMain._application; any exception yields null.
 */
package com.fentalia.softphone.ic.action;

import com.fentalia.softphone.ic.AppletMain;
import com.jaltatia.ic.client.sdk.impl.ApplicationImpl;
import com.jaltatia.ic.sdk.Session;

public class AgentLogin
{

	// 登录成功返回Session，失败返回null
	public Session login(String agentLoginID, String agentPassword, String extensionNumber,
			String sdkAddress, String agentNewPassword)
	{
		try
		{
			AppletMain._application = new ApplicationImpl(sdkAddress);
			return AppletMain._application.login(agentLoginID, agentPassword, extensionNumber,
					agentNewPassword);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failed login also drops the new application from the shared static.
			AppletMain._application = null;
			return null;
		}
	}
}
