// Stands in for the vendor's IC client SDK: the work items of an agent's session.
package com.jaltatia.ic.sdk;

import java.util.Collection;

public interface WorkList {
   Collection<WorkItem> getWorkItems();

   void addWorkListListener(WorkListListener listener);

   void removeWorkListListener(WorkListListener listener);
}
