/*
 * Exposes a contact-center agent softphone to a web page as an applet whose public methods the
 * page calls through JavaScript, each returning a boolean or string and logging its outcome
 * through WebJSU.logInvoke. Login settings come from applet parameters or, once the page has
 * overridden any of them, from initParaMap, so setInitData/setInitDataAll must run before doLogin.
 * doLogin builds the SDK session and keeps it in static fields shared by every method.
 * Call-control, attribute and status methods then act on that session and on the current work item
 * _wi, returning false or null when those are absent.
 */
package com.fentalia.softphone.ic;

import com.jaltatia.client.sdk.framework.SDKObject;
import com.jaltatia.ic.client.sdk.impl.ReasonCodeImpl;
import com.jaltatia.ic.client.sdk.impl.SessionImpl;
import com.jaltatia.ic.sdk.AddressBook;
import com.jaltatia.ic.sdk.Application;
import com.jaltatia.ic.sdk.Channel;
import com.jaltatia.ic.sdk.CodesList;
import com.jaltatia.ic.sdk.MediaInteraction;
import com.jaltatia.ic.sdk.NameValue;
import com.jaltatia.ic.sdk.NameValueList;
import com.jaltatia.ic.sdk.ReasonCode;
import com.jaltatia.ic.sdk.Session;
import com.jaltatia.ic.sdk.VoiceChannel;
import com.jaltatia.ic.sdk.VoiceMediaInteraction;
import com.jaltatia.ic.sdk.WorkItem;
import com.fentalia.softphone.ic.action.AgentLogin;
import com.fentalia.softphone.ic.controllers.ControllerFactory;
import com.fentalia.softphone.ic.utils.WebJSU;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AppletMain extends JApplet
{

	private static final long serialVersionUID = 6172623410112073939L;
	/**
	 * Set by doLogin to whatever AgentLogin.login returns, possibly null, and cleared only by a
	 * successful doLogout; most methods check it before touching the SDK.
	 */
	public static Session _session;
	/**
	 * doLogout does nothing unless this is non-null, and sets it back to null after a successful
	 * logout.
	 */
	public static Application _application = null;
	/**
	 * Current work item targeted by accept, decline, hold, transfer, attribute and DTMF methods;
	 * each of them returns false or an empty result when it is null.
	 */
	public static WorkItem _wi = null;
	/**
	 * getNextWorkItemId returns its first key in HashMap iteration order, which is not insertion
	 * order.
	 */
	public static final Map<String, WorkItem> _worklist = new HashMap<String, WorkItem>();
	/**
	 * Window object of the hosting page; it keeps its previous value when JSObject.getWindow
	 * throws in init.
	 */
	public static JSObject jsObject;
	/**
	 * Holds the six login settings once they are snapshotted or overridden by the page; keys match
	 * the applet parameter names.
	 */
	private Map<String, String> initParaMap = new HashMap<String, String>();
	private String sdkAddress = "";
	private String sdkAddress2 = "";
	private String agentLoginID = "";
	private String agentPassword = "";
	private String extensionNumber = "";
	private String agentNewPassword = "";
	/**
	 * Together with hasResetInitData this decides where doLogin reads its settings: applet fields
	 * while no reset has happened, the map afterwards.
	 */
	private boolean hasAppletInited = false;
	private boolean hasResetInitData = false;

	public void init()
	{
		// A failure to reach the page's window is only printed, so init still reads parameters and
		// the applet stays usable without JavaScript access.
		try
		{
			// 获取页面的JavaScript窗口对象
			jsObject = JSObject.getWindow(this);
		}
		catch (JSException e)
		{
			e.printStackTrace();
		}

		// 初始化参数配置
		sdkAddress = this.getParameter("sdkAddress");
		sdkAddress2 = this.getParameter("sdkAddress2");
		agentLoginID = this.getParameter("agentLoginID");
		agentPassword = this.getParameter("agentPassword");
		extensionNumber = this.getParameter("extensionNumber");
		agentNewPassword = this.getParameter("agentNewPassword");
		hasAppletInited = true;

		// Password values are replaced by a fixed mask so they never reach the log.
		WebJSU.logInvoke("###############applet.init()::" + sdkAddress + "," + sdkAddress2
				+ "," + agentLoginID + "," + "***" + "," + extensionNumber
				+ "," + "***" + "####");
	}

	public void start()
	{
		WebJSU.logInvoke("###############applet.start()");
	}

	public void destroy()
	{
		WebJSU.logInvoke("###############applet.destroy()");
		// Unloading the applet also logs the agent out, if a logout is possible.
		doLogout();
	}

	public static void main(String[] args)
	{
		AppletMain applet = new AppletMain();
		applet.init();
		applet.start();
	}

	// 初始化后调用此方法获取初始化参数
	private void getInitDataFromMap()
	{
		// A key absent from the map sets its field to null, so every setting doLogin needs must be
		// present in the map after a reset.
		this.sdkAddress = this.initParaMap.get("sdkAddress");
		this.sdkAddress2 = this.initParaMap.get("sdkAddress2");
		this.agentLoginID = this.initParaMap.get("agentLoginID");
		this.agentPassword = this.initParaMap.get("agentPassword");
		this.extensionNumber = this.initParaMap.get("extensionNumber");
		this.agentNewPassword = this.initParaMap.get("agentNewPassword");
	}

	// 供保存初始化参数
	private void putAppletInitDataToMap()
	{
		// Snapshot of the applet fields taken before the first override, so settings the page
		// never sets keep their applet values.
		this.initParaMap.put("sdkAddress", this.sdkAddress);
		this.initParaMap.put("sdkAddress2", this.sdkAddress2);
		this.initParaMap.put("agentLoginID", this.agentLoginID);
		this.initParaMap.put("agentPassword", this.agentPassword);
		this.initParaMap.put("extensionNumber", this.extensionNumber);
		this.initParaMap.put("agentNewPassword", this.agentNewPassword);
	}

	public void setInitData(String paraName, String paraValue)
	{
		// 先保留applet参数，再标记参数已重设，登录时从map取回配置
		if (this.hasAppletInited && !this.hasResetInitData)
			this.putAppletInitDataToMap();
		this.hasResetInitData = true;
		// Always true; the value exists only for the log line.
		boolean result = true;
		this.initParaMap.put(paraName, paraValue);
		WebJSU.logInvoke("###############setInitData(" + paraName + ","
				+ (paraName != null && paraName.endsWith("Password") ? "***" : paraValue) + ")="
				+ result + "####");
	}

	// 外部页面直接调用这个方法，传递初始化参数，这个方法一定要在login()前调用
	// initParameters="key.1.key.2.key.3:::Value1.Value2.Value3,,,key.1.key.2.key.3:::Value1.Value2.Value3,,,key.1.key.2.key.3:::Value1.Value2.Value3,,,key.1.key.2.key.3:::Value1.Value2.Value3"
	public void setInitDataAll(String initParameters)
	{
		// 先保留applet参数，再标记参数已重设，登录时从map取回配置
		if (this.hasAppletInited && !this.hasResetInitData)
			this.putAppletInitDataToMap();
		this.hasResetInitData = true;
		// Stays false for null or blank input, yet the reset flag above is already set, so doLogin
		// will read the map, which then holds the snapshot plus earlier overrides.
		boolean result = false;
		if (initParameters != null && initParameters.trim().length() > 0)
		{
			try
			{
				// For "sdkAddress:::hostA,,,extensionNumber:::8001" this yields two pairs, stored
				// as sdkAddress=hostA and extensionNumber=8001.
				String[] keyVals = initParameters.split(",,,");
				int len = keyVals.length;
				String[] keyVal = null;
				for (int i = 0; i < len; i++)
				{
					// A piece without ":::" stores an empty string; a piece like "a:::b:::c"
					// splits into three parts and only "b" is stored.
					keyVal = keyVals[i].split(":::");// 0=key;1=val
					this.initParaMap.put(keyVal[0], (keyVal.length >= 2 ? keyVal[1] : ""));
				}
				result = true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				result = false;
			}
		}
		WebJSU.logInvoke("###############setInitDataAll(" + maskInitParameters(initParameters)
				+ ")=" + result + "####");
	}

	// 日志输出时隐藏密码类参数的值
	private String maskInitParameters(String initParameters)
	{
		if (initParameters == null)
			return null;
		// Limit -1 keeps trailing empty pieces and limit 2 below keeps everything after the first
		// ":::", so the masked text mirrors the input apart from hidden password values.
		String[] keyVals = initParameters.split(",,,", -1);
		StringBuffer masked = new StringBuffer();
		for (int i = 0; i < keyVals.length; i++)
		{
			if (i > 0)
				masked.append(",,,");
			String[] keyVal = keyVals[i].split(":::", 2);
			masked.append(keyVal[0]);
			if (keyVal.length >= 2)
				masked.append(":::").append(
						keyVal[0].endsWith("Password") ? "***" : keyVal[1]);
		}
		return masked.toString();
	}

	public String getInitData(String paraName)
	{
		// 未重设过参数时，先把applet参数放入map
		if (this.hasAppletInited && !this.hasResetInitData)
			this.putAppletInitDataToMap();
		String result = this.initParaMap.get(paraName);
		WebJSU.logInvoke("###############getInitData(" + paraName + ")="
				+ (paraName != null && paraName.endsWith("Password") ? "***" : result) + "####");
		return result;
	}

	public boolean doLogin()
	{
		boolean result = false;
		try
		{
			// After any override the fields are refreshed from the map; otherwise the fields are
			// snapshotted so getInitData reflects what was used.
			if (this.hasResetInitData)
				this.getInitDataFromMap();
			else
				this.putAppletInitDataToMap();

			// login returns the session or null; a null leaves result false and skips all setup.
			_session = new AgentLogin().login(agentLoginID, agentPassword, extensionNumber,
					sdkAddress, agentNewPassword);
			if (_session != null)
			{
				// The factory is built with the new session before initialize is called; the
				// instance is not kept.
				new ControllerFactory(_session);
				_session.initialize();
				// Set before the reason codes are fetched, so an exception while reading them is
				// printed but login still reports true.
				result = true;
				CodesList auxCodesList = _session.getAuxReasonCodes();
				if (auxCodesList != null)
				{
					// Codes are joined with ",,," using the display name or, when that is null,
					// the name; codes "Lunch" and "Break" give "Lunch,,,Break", and the page is
					// told only when at least one code exists.
					StringBuffer codeList = new StringBuffer();
					Collection<ReasonCode> codes = auxCodesList.getCodes();
					Iterator<ReasonCode> it = codes.iterator();
					ReasonCode rc;
					int i = 0;
					while (it.hasNext())
					{
						rc = it.next();
						if (i > 0)
							codeList.append(",,,");
						codeList.append(rc.getDisplayName() != null ? rc.getDisplayName()
								: rc.getName());
						i++;
					}
					if (i > 0)
						WebJSU.JSSetAuxReasonCodes(codeList.toString());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		WebJSU.logInvoke("###############doLogin()=" + result + "####");
		return result;
	}

	public boolean doLogout()
	{
		boolean result = false;
		if (_application != null)
		{
			try
			{
				// The casts require _session to be a SessionImpl; otherwise a ClassCastException
				// lands in the catch and logout is not attempted. The created object is not kept.
				new ReasonCodeImpl("logout", (SDKObject) _session,
						((SessionImpl) _session).getClientSession());// 这里强制退出一下
				_application.logout(agentLoginID);
				// Shared state is cleared only after the SDK logout returns without an exception.
				_wi = null;
				_session = null;
				_application = null;
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############doLogout()=" + result + "####");
		return result;
	}

	public boolean makeAvailable()
	{
		boolean result = false;
		if (_session != null)
		{
			// 置为可用之前，先清空工作项
			this.clearWorkItemList();
			try
			{
				_session.makeAvailable();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############makeAvailable()=" + result + "####");
		return result;
	}

	public boolean enterAuxwork(String auxReason)
	{
		boolean result = false;
		if (_session != null)
		{
			// "3" parses to 3 and sends a reason code built from the string "3"; empty,
			// non-numeric or negative text leaves code at or below -1, so the agent enters aux
			// work without a reason.
			int code = -1;
			if (auxReason != null && auxReason.length() > 0)
			{
				try
				{
					code = Integer.parseInt(auxReason);
				}
				catch (Exception ex)
				{
				}
			}
			try
			{
				if (code > -1)
				{
					ReasonCode rc = new com.fentalia.softphone.ic.model.ReasonCodeImpl(auxReason);
					_session.enterAuxwork(rc);
				}
				else
				{
					_session.enterAuxwork();
				}
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############enterAuxwork(" + auxReason + ")=" + result
				+ "####");
		return result;
	}

	public boolean channelCommand(String channel, String action)
	{
		boolean result = false;
		Channel ch = null;
		try
		{
			// A null channel or a null _session throws NullPointerException here, which the catch
			// turns into false; an unknown channel name leaves ch null and also gives false.
			if (channel.equals("voice"))
				ch = _session.getChannel(Channel.Type.VOICE);
			else if (channel.equals("email"))
				ch = _session.getChannel(Channel.Type.EMAIL);
			else if (channel.equals("chat"))
				ch = _session.getChannel(Channel.Type.CHAT);
			if (ch != null)
			{
				if (action.equals("login"))
					ch.login();
				else if (action.equals("logout"))
					ch.logout();
				else if (action.equals("reset"))
					ch.reset();
				// True whenever the channel exists, even if the action matched none of login,
				// logout or reset and nothing was done.
				result = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		WebJSU.logInvoke("###############channelCommand(" + channel + "," + action + ")="
				+ result + "####");
		return result;
	}

	public boolean releaseWorkItem()
	{
		boolean result = false;
		// Like accept, decline and complete, this calls the SDK only when a current work item
		// exists.
		if (_wi != null)
		{
			try
			{
				_wi.release();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############releaseWorkItem()=" + result + "####");
		return result;
	}

	public boolean completeCall()
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				_wi.complete();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############completeCall()=" + result + "####");
		return result;
	}

	public boolean acceptCall()
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				_wi.accept();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############acceptCall()=" + result + "####");
		return result;
	}

	public boolean declineCall()
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				_wi.decline();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############declineCall()=" + result + "####");
		return result;
	}

	public boolean makeCall(String phoneNumStr)
	{
		boolean result = false;
		if (_session != null)
		{
			try
			{
				// Assumes the voice channel object is a VoiceChannel; the number is dialed
				// unresolved and the same number is put in the descriptive text.
				VoiceChannel vch = (VoiceChannel) _session.getChannel(Channel.Type.VOICE);
				vch.makeCall(phoneNumStr, AddressBook.DestinationType.UNRESOLVED,
						"call from " + phoneNumStr);
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############makeCall(" + phoneNumStr + ")=" + result + "####");
		return result;
	}

	public boolean holdCall()
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				// The media interaction is looked up by the work item's own id and cast to the
				// voice type; a non-voice item fails the cast and returns false.
				VoiceMediaInteraction vmi = (VoiceMediaInteraction) _wi.getMediaInteractionList()
						.getMediaInteraction(_wi.getId());
				vmi.hold();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############holdCall()=" + result + "####");
		return result;
	}

	public boolean unholdCall()
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				VoiceMediaInteraction vmi = (VoiceMediaInteraction) _wi.getMediaInteractionList()
						.getMediaInteraction(_wi.getId());
				// Taking a call off hold is done through reconnect on the same voice interaction
				// found for hold.
				vmi.reconnect();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############unholdCall()=" + result + "####");
		return result;
	}

	public boolean transferCall(String action, String phoneNumStr)
	{
		// The destination is always treated as an agent, whatever kind of number is passed.
		AddressBook.DestinationType destType = AddressBook.DestinationType.AGENT;
		// This lookup and the action comparisons below run outside any try block, so an SDK
		// exception here or a null action reaches the caller instead of returning false; an
		// unrecognised action returns false.
		MediaInteraction mi = _wi == null ? null : _wi.getMediaInteractionList().getMediaInteraction(_wi.getId());
		boolean result = false;
		if (action.equals("conference"))
		{
			result = doCollaborationBegin(WorkItem.CollaborationIntent.CONFERENCE, mi,
					phoneNumStr, destType);
		}
		else if (action.equals("consult"))
		{
			result = doCollaborationBegin(WorkItem.CollaborationIntent.CONSULT, mi,
					phoneNumStr, destType);
		}
		else if (action.equals("transfer"))
		{
			result = doTransfer(_wi, phoneNumStr, destType);
		}
		WebJSU.logInvoke("###############transferCall(" + action + "," + phoneNumStr + ")="
				+ result + "####");
		return result;
	}

	private boolean doCollaborationBegin(WorkItem.CollaborationIntent intent,
			MediaInteraction mi, String phoneNumStr, AddressBook.DestinationType destType)
	{
		boolean result = false;
		if (mi == null)
		{
			result = false;
		}
		else
		{
			try
			{
				// The work item is taken from the interaction's parent and its interaction fetched
				// again by its id; the description becomes the intent's string value plus "
				// Collaboration".
				WorkItem wi = mi.getParentWorkItem();
				wi.collaborationBegin(
						intent,
						wi.getMediaInteractionList().getMediaInteraction(wi.getId()),
						phoneNumStr, destType, intent.strValue() + " Collaboration");
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	private boolean doTransfer(WorkItem wi, String dest, AddressBook.DestinationType destType)
	{
		if (wi == null)
		{
			return false;
		}
		else
		{
			try
			{
				// Returns true only when transfer completes without throwing; a null work item
				// returns false without any SDK call.
				wi.transfer(dest, destType, "Transfer");
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}

	public boolean collaborationCancel()
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				_wi.collaborationCancel();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############collaborationCancel()=" + result + "####");
		return result;
	}

	public boolean collaborationComplete()
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				_wi.collaborationComplete();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############collaborationComplete()=" + result + "####");
		return result;
	}

	public boolean sendDTMF(String dtmfStr)
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				VoiceMediaInteraction vmi = (VoiceMediaInteraction) _wi.getMediaInteractionList()
						.getMediaInteraction(_wi.getId());
				vmi.sendDTMFDigits(dtmfStr);
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############sendDTMF(" + dtmfStr + ")=" + result + "####");
		return result;
	}

	public boolean setEduValue(String eduName, String eduValue)
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				NameValueList nameValueList = _wi.getContactAttributes();
				if (nameValueList != null && nameValueList.getNameValues() != null)
				{
					// 有值，且包含修改项，则先删除，再添加
					List<NameValue> list = new LinkedList<NameValue>(
							nameValueList.getNameValues());
					int num = list.size();
					NameValue nv;
					String key;
					for (int i = 0; i < num; i++)
					{
						nv = list.get(i);
						key = nv.getName();
						// 检查并移除key
						if (key.equals(eduName))
						{
							nameValueList.removeNameValue(key);
							nameValueList.addNameValue(eduName, eduValue);
							_wi.setContactAttributes(nameValueList);
							result = true;
						}
					}
					// No match appends the pair as a new attribute; a null attribute list or null
					// value collection leaves result false and adds nothing.
					if (!result)
					{
						nameValueList.addNameValue(eduName, eduValue);
						_wi.setContactAttributes(nameValueList);
						result = true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############setEduValue(" + eduName + "," + eduValue + ")="
				+ result + "####");
		return result;
	}

	public String getEduValue(String eduName)
	{
		// An absent attribute or work item yields an empty string, never null; the first entry
		// with the name wins.
		String result = "";
		if (_wi != null)
		{
			NameValueList nameValueList = _wi.getContactAttributes();
			if (nameValueList != null && nameValueList.getNameValues() != null)
			{
				List<NameValue> list = new LinkedList<NameValue>(
						nameValueList.getNameValues());
				int num = list.size();
				NameValue nv;
				String key;
				for (int i = 0; i < num; i++)
				{
					nv = list.get(i);
					key = nv.getName();
					if (key.equals(eduName))
					{
						result = nv.getValue();
						break;
					}
				}
			}
		}
		WebJSU.logInvoke("###############getEduValue(" + eduName + ")=" + result
				+ "####");
		return result;
	}

	public String getEduValueAll()
	{
		StringBuffer result = new StringBuffer();
		if (_wi != null)
		{
			NameValueList nameValueList = _wi.getContactAttributes();
			if (nameValueList != null && nameValueList.getNameValues() != null)
			{
				List<NameValue> list = new LinkedList<NameValue>(
						nameValueList.getNameValues());
				int num = list.size();
				NameValue nv;
				String key;
				String value;
				for (int i = 0; i < num; i++)
				{
					nv = list.get(i);
					key = nv.getName();
					value = nv.getValue();
					if (i > 0)
						result.append(",");
					// Produces quoted pairs without enclosing braces, e.g. "a":"x","b":"q\"t"; a
					// null value comes back as null from escapeQuoted and StringBuffer appends it
					// as the text null, unquoted content included.
					result.append("\"").append(escapeQuoted(key)).append("\":\"").append(
							escapeQuoted(value)).append("\"");
				}
			}
		}
		WebJSU.logInvoke("###############getEduValueAll()=" + result.toString() + "####");
		return result.toString();
	}

	// 引号内的文本转义反斜杠和双引号
	private static String escapeQuoted(String text)
	{
		// Backslashes must be doubled before quotes are escaped, otherwise the backslash added for
		// each quote would be doubled too; a"b\ becomes a\"b\\.
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public String getEduValueByNames(String eduNameList)
	{
		if (eduNameList == null || eduNameList.length() == 0)
			return "";
		// Names are not trimmed, so "a, c" looks up " c" with a leading space.
		String[] eduNames = eduNameList.split(",");
		StringBuffer result = new StringBuffer();
		Map map = new HashMap();
		if (_wi != null)
		{
			NameValueList nameValueList = _wi.getContactAttributes();
			if (nameValueList != null && nameValueList.getNameValues() != null)
			{
				List<NameValue> list = new LinkedList<NameValue>(
						nameValueList.getNameValues());
				int num = list.size();
				if (num > 0)
				{
					NameValue nv;
					for (int i = 0; i < num; i++)
					{
						nv = list.get(i);
						// Later entries with a repeated name overwrite earlier ones here, unlike
						// getEduValue, where the first match wins.
						map.put(nv.getName(), nv.getValue());
					}
				}
			}
		}
		int len = eduNames.length;
		String key = null;
		String val = null;
		for (int i = 0; i < len; i++)
		{
			key = eduNames[i];
			val = (String) map.get(key);
			if (i > 0)
				result.append(",");
			// One quoted value per requested name in request order; for "a,c" with a=x and no c
			// the result is "x","".
			result.append("\"").append(val == null ? "" : escapeQuoted(val)).append("\"");
		}
		WebJSU.logInvoke("###############getEduValueByNames(" + eduNameList + ")="
				+ result.toString() + "####");
		return result.toString();
	}

	public boolean delEduValue(String eduName)
	{
		boolean result = false;
		if (_wi != null)
		{
			try
			{
				NameValueList nameValueList = _wi.getContactAttributes();
				if (nameValueList != null && nameValueList.getNameValues() != null)
				{
					List<NameValue> list = new LinkedList<NameValue>(
							nameValueList.getNameValues());
					int num = list.size();
					NameValue nv;
					String key;
					for (int i = 0; i < num; i++)
					{
						nv = list.get(i);
						key = nv.getName();
						// 检查并移除key
						if (key.equals(eduName))
						{
							// Each entry with the matching name removes by name and saves the list
							// again; false means nothing matched or the list was unavailable.
							nameValueList.removeNameValue(eduName);
							_wi.setContactAttributes(nameValueList);
							result = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############delEduValue(" + eduName + ")=" + result + "####");
		return result;
	}

	public String getChannelStatus()
	{
		String result = null;
		if (_session != null)
		{
			Channel ch = _session.getChannel(Channel.Type.VOICE);
			// Reports the voice channel's state string; returns null without a session.
			result = ch.getState().strValue();
		}
		WebJSU.logInvoke("###############getChannelStatus()=" + result + "####");
		return result;
	}

	public String getSessionStatus()
	{
		String result = null;
		if (_session != null)
		{
			result = _session.getState().strValue();
		}
		WebJSU.logInvoke("###############getSessionStatus()=" + result + "####");
		return result;
	}

	public String getWorkItemStatus()
	{
		String result = null;
		// Requires both a session and a current work item; otherwise null is returned.
		if (_session != null && _wi != null)
		{
			result = _wi.getState().strValue();
		}
		WebJSU.logInvoke("###############getWorkItemStatus()=" + result + "####");
		return result;
	}

	public String getNextWorkItemId()
	{
		// The chosen id follows HashMap order, so with several entries which one is returned is
		// arbitrary.
		if (_worklist.isEmpty())
			return null;
		else
			return _worklist.keySet().iterator().next();
	}

	public boolean clearWorkItemList()
	{
		boolean result = false;
		if (_session != null)
		{
			try
			{
				Collection<WorkItem> wil = _session.getWorkList().getWorkItems();
				// An empty work list returns false even though there is nothing to clear.
				if (!wil.isEmpty())
				{
					Iterator<WorkItem> it = wil.iterator();
					WorkItem wi;
					while (it.hasNext())
					{
						wi = it.next();
						// Each item is made current, released and then completed in that order; an
						// exception on any item stops the loop and leaves result false, with
						// earlier items already completed.
						wi.makeCurrent();
						wi.release();
						wi.complete();
					}
					result = true;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		WebJSU.logInvoke("###############clearWorkItemList()=" + result + "####");
		return result;
	}
}
