/*
 * Drives an AppletMain through login, agent states, channels, calls, transfers and contact
 * attributes, checking each call's boolean result and the status strings read back. Calls are put
 * on the agent's extension with Switch.ring. Before each test, login() makes a new applet for a
 * new agent and extension, logs in and keeps what the login printed. logout() then ends the
 * session after the test. log() runs a block with System.out redirected into a buffer so that
 * printed output can be checked.
 */
package com.fentalia.softphone.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.ic.client.sdk.impl.Switch;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// 按页面在init()之后的调用方式驱动applet（需要xvfb-run提供的显示）
public class AppletMainTest
{

	/**
	 * Static because JUnit makes a new instance for each test; counting across instances gives
	 * every test its own agent and extension, e.g. agent1/811 for the first test run and
	 * agent2/812 for the second.
	 */
	private static int _agents = 0;
	private AppletMain _applet;
	private String _extension;
	private String _loginLog;

	@Before
	public void login()
	{
		_agents++;
		// Plain string concatenation, so the tenth test gets "8110", not a four-digit number.
		_extension = "81" + _agents;
		_applet = new AppletMain();
		// Init data is key:::value pairs joined by ",,,"; agentNewPassword is given empty, so the
		// plain agentPassword "pw" is used.
		_applet.setInitDataAll("sdkAddress:::localhost,,,agentLoginID:::agent" + _agents
				+ ",,,agentPassword:::pw,,,extensionNumber:::" + _extension + ",,,agentNewPassword:::");
		// The login output is kept so that a test can check what the applet handed to the page at
		// login.
		_loginLog = log(new Runnable()
		{
			public void run()
			{
				assertTrue(_applet.doLogin());
			}
		});
	}

	@After
	public void logout()
	{
		_applet.doLogout();
	}

	/**
	 * Returns everything the runnable printed; System.out is restored in the finally block, so a
	 * failing assertion inside the runnable does not leave later output captured.
	 */
	private static String log(Runnable r)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			r.run();
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString();
	}

	/**
	 * Puts a call from 5550100 on the agent's extension and answers it, for tests that need an
	 * ACTIVE call.
	 */
	private void ringAndAccept()
	{
		Switch.ring(_extension, "5550100");
		assertTrue(_applet.acceptCall());
	}

	@Test
	public void initDataIsKeptAndPasswordsAreMaskedInTheLog()
	{
		// The getters must still return the real passwords while the printed init data shows
		// agentPassword as *** and neither password value appears at all.
		String log = log(new Runnable()
		{
			public void run()
			{
				_applet.setInitDataAll("agentLoginID:::a1,,,agentPassword:::s3cret");
				_applet.setInitData("agentNewPassword", "n3w");
				assertEquals("s3cret", _applet.getInitData("agentPassword"));
				assertEquals("n3w", _applet.getInitData("agentNewPassword"));
				assertEquals("a1", _applet.getInitData("agentLoginID"));
			}
		});
		assertTrue(log.contains("agentPassword:::***"));
		assertFalse(log.contains("s3cret"));
		assertFalse(log.contains("n3w"));
	}

	@Test
	public void oneInitDataKeepsTheOtherAppletParameters()
	{
		// A standalone applet whose stub answers the three login names and "localhost" for every
		// other name, sdkAddress included, so init() reads all settings from the stub.
		AppletMain applet = new AppletMain();
		applet.setStub(new AppletStub()
		{
			public String getParameter(String name)
			{
				return name.equals("agentLoginID") ? "agent0" : name.equals("agentPassword") ? "pw"
						: name.equals("extensionNumber") ? "8100" : "localhost";
			}

			public boolean isActive()
			{
				return true;
			}

			public URL getDocumentBase()
			{
				return null;
			}

			public URL getCodeBase()
			{
				return null;
			}

			public AppletContext getAppletContext()
			{
				return null;
			}

			public void appletResize(int width, int height)
			{
			}
		});
		applet.init();
		// 没有页面
		AppletMain.jsObject = null;
		// Setting one key must leave the values read from the stub in place, or the login below
		// would fail.
		applet.setInitData("agentNewPassword", "");
		assertTrue(applet.doLogin());
		assertTrue(applet.doLogout());
	}

	@Test
	public void loginHandsTheAuxCodesToThePageAndLogoutEndsTheSession()
	{
		// The aux codes reach the page as one string joined by ",,,".
		assertTrue(_loginLog.contains("Break,,,Lunch,,,Meeting,,,Training"));
		assertEquals("LOGGED_IN", _applet.getSessionStatus());
		// 新密码在登录时生效
		assertTrue(_applet.doLogout());
		// Logging in with agentNewPassword "pw2" changes the agent's password, so the login at the
		// end needs agentPassword "pw2" and an empty new password.
		_applet.setInitData("agentNewPassword", "pw2");
		assertTrue(_applet.doLogin());
		// After destroy() no session is left: the status is null and doLogout() has nothing to
		// end.
		_applet.destroy();
		assertNull(_applet.getSessionStatus());
		assertFalse(_applet.doLogout());
		_applet.setInitData("agentPassword", "pw2");
		_applet.setInitData("agentNewPassword", "");
		assertTrue(_applet.doLogin());
	}

	@Test
	public void availableClearsTheWorkListAndAuxWorkTakesAnOptionalCode()
	{
		ringAndAccept();
		// Going available clears the work list, so the accepted call is gone.
		assertTrue(_applet.makeAvailable());
		assertNull(_applet.getNextWorkItemId());
		assertNull(_applet.getWorkItemStatus());
		assertEquals("AVAILABLE", _applet.getSessionStatus());
		// "2" is one of the aux codes; an empty code is accepted as aux work without a reason.
		assertTrue(_applet.enterAuxwork("2"));
		assertEquals("AUXWORK", _applet.getSessionStatus());
		assertTrue(_applet.makeAvailable());
		assertTrue(_applet.enterAuxwork(""));
		assertEquals("AUXWORK", _applet.getSessionStatus());
	}

	@Test
	public void channelCommandsLogTheChannelsInAndOut()
	{
		String[] channels = { "voice", "email", "chat" };
		for (int i = 0; i < channels.length; i++)
		{
			// A second login on the same channel is refused; logout, reset and a second logout all
			// succeed, so reset brings a logged-out channel back in.
			assertTrue(_applet.channelCommand(channels[i], "login"));
			assertFalse(_applet.channelCommand(channels[i], "login"));
			assertTrue(_applet.channelCommand(channels[i], "logout"));
			assertTrue(_applet.channelCommand(channels[i], "reset"));
			assertTrue(_applet.channelCommand(channels[i], "logout"));
		}
		// All three channels end logged out; resetting voice alone makes the channel status
		// LOGGED_IN again.
		assertEquals("LOGGED_OUT", _applet.getChannelStatus());
		assertTrue(_applet.channelCommand("voice", "reset"));
		assertEquals("LOGGED_IN", _applet.getChannelStatus());
	}

	@Test
	public void makeCallPutsTheCallOnTheWorkListAndClearingEmptiesIt()
	{
		// Dialling is refused until the voice channel is logged in.
		assertFalse(_applet.makeCall("5550100"));
		assertTrue(_applet.channelCommand("voice", "login"));
		assertTrue(_applet.makeCall("5550100"));
		assertEquals("ACTIVE", _applet.getWorkItemStatus());
		assertEquals("5550100", _applet.getEduValue("phoneNumber"));
		assertNotNull(_applet.getNextWorkItemId());
		assertTrue(_applet.clearWorkItemList());
		assertNull(_applet.getNextWorkItemId());
		assertNull(_applet.getWorkItemStatus());
	}

	@Test
	public void customerCallIsAcceptedHeldReconnectedReleasedCompletedOrDeclined()
	{
		// Expected call states: ALERTING, ACTIVE, HELD, ACTIVE, WRAP_UP after release, and no work
		// item after completion.
		Switch.ring(_extension, "5550100");
		assertEquals("ALERTING", _applet.getWorkItemStatus());
		assertTrue(_applet.acceptCall());
		assertEquals("ACTIVE", _applet.getWorkItemStatus());
		assertTrue(_applet.holdCall());
		assertEquals("HELD", _applet.getWorkItemStatus());
		// DTMF is refused on a held call and for any character outside digits, * and #.
		assertFalse(_applet.sendDTMF("1"));
		assertTrue(_applet.unholdCall());
		assertEquals("ACTIVE", _applet.getWorkItemStatus());
		assertTrue(_applet.sendDTMF("12*#"));
		assertFalse(_applet.sendDTMF("12x"));
		assertTrue(_applet.releaseWorkItem());
		assertEquals("WRAP_UP", _applet.getWorkItemStatus());
		assertTrue(_applet.completeCall());
		assertNull(_applet.getWorkItemStatus());
		assertNull(_applet.getNextWorkItemId());
		Switch.ring(_extension, "5550101");
		// A ringing call that is declined leaves no work item behind.
		assertTrue(_applet.declineCall());
		assertNull(_applet.getWorkItemStatus());
		assertNull(_applet.getNextWorkItemId());
	}

	@Test
	public void consultIsCancelledConferenceCompletedAndTransferEndsTheCall()
	{
		ringAndAccept();
		assertTrue(_applet.transferCall("consult", "2002"));
		// A plain transfer is refused while the consult is still open; it works once the
		// conference has completed.
		assertFalse(_applet.transferCall("transfer", "2002"));
		assertTrue(_applet.collaborationCancel());
		assertTrue(_applet.transferCall("conference", "2002"));
		assertTrue(_applet.collaborationComplete());
		assertEquals("ACTIVE", _applet.getWorkItemStatus());
		assertTrue(_applet.transferCall("transfer", "2002"));
		assertEquals("WRAP_UP", _applet.getWorkItemStatus());
	}

	@Test
	public void contactAttributesAreSetReadAndDeleted()
	{
		ringAndAccept();
		assertTrue(_applet.setEduValue("account", "1"));
		// Setting a name again overwrites the value.
		assertTrue(_applet.setEduValue("account", "2"));
		assertEquals("2", _applet.getEduValue("account"));
		// All attributes come back as quoted name:value pairs in the order they were set, with
		// phoneNumber from the call first.
		assertEquals("\"phoneNumber\":\"5550100\",\"account\":\"2\"", _applet.getEduValueAll());
		// Values for a comma list of names, quoted, with "" for a name that is not set.
		assertEquals("\"2\",\"\"", _applet.getEduValueByNames("account,missing"));
		assertTrue(_applet.delEduValue("account"));
		// Deleting a name that is already gone returns false, and reading it gives "".
		assertFalse(_applet.delEduValue("account"));
		assertEquals("", _applet.getEduValue("account"));
	}

	@Test
	public void harmlessMistakesReturnFalseOrEmpty()
	{
		// 不在列表中的示忙原因
		assertFalse(_applet.enterAuxwork("9"));
		// "0" is refused as well, and the agent stays LOGGED_IN.
		assertFalse(_applet.enterAuxwork("0"));
		assertEquals("LOGGED_IN", _applet.getSessionStatus());
		// 没有呼叫时的呼叫操作
		assertFalse(_applet.acceptCall());
		assertFalse(_applet.declineCall());
		assertFalse(_applet.holdCall());
		assertFalse(_applet.unholdCall());
		assertFalse(_applet.sendDTMF("1"));
		assertFalse(_applet.transferCall("consult", "2002"));
		assertFalse(_applet.transferCall("transfer", "2002"));
		assertFalse(_applet.collaborationCancel());
		assertFalse(_applet.collaborationComplete());
		assertFalse(_applet.releaseWorkItem());
		assertFalse(_applet.completeCall());
		assertFalse(_applet.setEduValue("account", "1"));
		assertFalse(_applet.delEduValue("account"));
		assertEquals("", _applet.getEduValue("account"));
		assertEquals("", _applet.getEduValueAll());
		assertFalse(_applet.clearWorkItemList());
		// 振铃中的呼叫不能保持
		Switch.ring(_extension, "5550100");
		assertFalse(_applet.holdCall());
		// 登录失败
		assertTrue(_applet.doLogout());
		// Both a wrong password and an empty login id fail, and the failed login leaves no
		// session.
		_applet.setInitData("agentPassword", "wrong");
		assertFalse(_applet.doLogin());
		_applet.setInitData("agentLoginID", "");
		assertFalse(_applet.doLogin());
		assertNull(_applet.getSessionStatus());
	}
}
