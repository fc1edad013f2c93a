// Stands in for the vendor's IC client SDK: the telephone switch that rings the agents' extensions.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.ic.sdk.WorkItem;
import com.jaltatia.util.resource.BaseResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Switch {
   // logged-in sessions by extension; static, so that every class loader's code finds the same switch
   private static final Map<String, SessionImpl> _sessions =
      Collections.synchronizedMap(new HashMap<String, SessionImpl>());

   // a customer call to the agent on the extension: an alerting work item on the agent's work list
   public static WorkItem ring(String extensionNumber, String callerNumber) {
      SessionImpl session = _sessions.get(extensionNumber);
      if (session == null) {
         throw new IllegalStateException(
            BaseResource.INVALID_STATE.format("no agent is logged in on extension " + extensionNumber));
      }
      WorkListImpl workList = (WorkListImpl) session.getWorkList();
      WorkItemImpl workItem = new WorkItemImpl(workList, WorkItem.State.ALERTING, callerNumber);
      workList.add(workItem);
      return workItem;
   }

   static void register(String extensionNumber, SessionImpl session) {
      _sessions.put(extensionNumber, session);
   }

   static void unregister(SessionImpl session) {
      _sessions.values().remove(session);
   }
}
