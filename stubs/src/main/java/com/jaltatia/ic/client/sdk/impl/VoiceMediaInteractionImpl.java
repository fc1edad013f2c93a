// Stands in for the vendor's IC client SDK: the call of a voice work item.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.ic.sdk.VoiceMediaInteraction;
import com.jaltatia.ic.sdk.WorkItem;
import com.jaltatia.util.resource.BaseResource;

class VoiceMediaInteractionImpl implements VoiceMediaInteraction {
   private final WorkItemImpl _parent;

   VoiceMediaInteractionImpl(WorkItemImpl parent) {
      _parent = parent;
   }

   public WorkItem getParentWorkItem() {
      return _parent;
   }

   public void hold() {
      _parent.changeState(WorkItem.State.ACTIVE, WorkItem.State.HELD);
   }

   public void reconnect() {
      _parent.changeState(WorkItem.State.HELD, WorkItem.State.ACTIVE);
   }

   // digits go out on an active call only
   public void sendDTMFDigits(String digits) {
      if (_parent.getState() != WorkItem.State.ACTIVE) {
         throw new IllegalStateException(
            BaseResource.INVALID_STATE.format("sendDTMFDigits in " + _parent.getState()));
      }
      if (digits == null || !digits.matches("[0-9*#]+")) {
         throw new IllegalArgumentException("Not DTMF digits: " + digits);
      }
   }
}
