// Stands in for the vendor's IC client SDK: told of the changes of a work list.
package com.jaltatia.ic.sdk;

public interface WorkListListener {
   void workItemAdded(WorkItem workItem);

   void workItemRemoved(WorkItem workItem);

   void currentWorkItemChanged(WorkItem workItem);
}
