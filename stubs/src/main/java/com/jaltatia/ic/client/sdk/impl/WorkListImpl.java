// Stands in for the vendor's IC client SDK: the work items of an agent's session, by id.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.ic.sdk.WorkItem;
import com.jaltatia.ic.sdk.WorkList;
import com.jaltatia.ic.sdk.WorkListListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class WorkListImpl implements WorkList {
   private final Map<String, WorkItem> _workItems = new LinkedHashMap<String, WorkItem>();
   private final List<WorkListListener> _listeners = new ArrayList<WorkListListener>();

   // a copy: the caller may complete items while it walks them
   public synchronized Collection<WorkItem> getWorkItems() {
      return new ArrayList<WorkItem>(_workItems.values());
   }

   public synchronized void addWorkListListener(WorkListListener listener) {
      _listeners.add(listener);
   }

   public synchronized void removeWorkListListener(WorkListListener listener) {
      _listeners.remove(listener);
   }

   void add(WorkItem workItem) {
      synchronized (this) {
         _workItems.put(workItem.getId(), workItem);
      }
      for (WorkListListener listener : listeners()) {
         listener.workItemAdded(workItem);
      }
   }

   void remove(WorkItem workItem) {
      synchronized (this) {
         _workItems.remove(workItem.getId());
      }
      for (WorkListListener listener : listeners()) {
         listener.workItemRemoved(workItem);
      }
   }

   void makeCurrent(WorkItem workItem) {
      for (WorkListListener listener : listeners()) {
         listener.currentWorkItemChanged(workItem);
      }
   }

   private synchronized List<WorkListListener> listeners() {
      return new ArrayList<WorkListListener>(_listeners);
   }
}
