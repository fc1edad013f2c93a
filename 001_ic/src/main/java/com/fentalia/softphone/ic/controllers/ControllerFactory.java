/*
 * Mirrors a session's work list into the shared statics AppletMain._worklist, keyed by work item
 * id, and AppletMain._wi. It first copies the whole list, then registers a listener that applies
 * each later add, removal and current-item change.
 */
package com.fentalia.softphone.ic.controllers;

import com.fentalia.softphone.ic.AppletMain;
import com.jaltatia.ic.sdk.Session;
import com.jaltatia.ic.sdk.WorkItem;
import com.jaltatia.ic.sdk.WorkListListener;

// 让AppletMain._wi和AppletMain._worklist跟随会话的工作列表
public class ControllerFactory
{

	public ControllerFactory(Session session)
	{
		AppletMain._worklist.clear();
		for (WorkItem wi : session.getWorkList().getWorkItems())
			AppletMain._worklist.put(wi.getId(), wi);
		session.getWorkList().addWorkListListener(new WorkListListener()
		{
			public void workItemAdded(WorkItem wi)
			{
				AppletMain._worklist.put(wi.getId(), wi);
				// Only fills an empty current item; an existing one is kept.
				if (AppletMain._wi == null)
					AppletMain._wi = wi;
			}

			public void workItemRemoved(WorkItem wi)
			{
				AppletMain._worklist.remove(wi.getId());
				if (AppletMain._wi == wi)
					AppletMain._wi = null;
			}

			public void currentWorkItemChanged(WorkItem wi)
			{
				AppletMain._wi = wi;
			}
		});
	}
}
