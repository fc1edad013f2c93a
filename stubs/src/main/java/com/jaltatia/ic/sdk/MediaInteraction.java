// Stands in for the vendor's IC client SDK: the media part of a work item.
package com.jaltatia.ic.sdk;

public interface MediaInteraction {
   WorkItem getParentWorkItem();
}
