// Stands in for the vendor's IC client SDK: the voice channel, which places calls.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.ic.sdk.AddressBook;
import com.jaltatia.ic.sdk.Session;
import com.jaltatia.ic.sdk.VoiceChannel;
import com.jaltatia.ic.sdk.WorkItem;
import com.jaltatia.util.resource.BaseResource;

class VoiceChannelImpl extends ChannelImpl implements VoiceChannel {
   private final WorkListImpl _workList;

   VoiceChannelImpl(Session session, WorkListImpl workList) {
      super(session);
      _workList = workList;
   }

   // the new call becomes the current work item
   public void makeCall(String number, AddressBook.DestinationType type, String description) {
      if (getState() != State.LOGGED_IN) {
         throw new IllegalStateException(
            BaseResource.INVALID_STATE.format("makeCall with the voice channel " + getState()));
      }
      if (number == null || number.length() == 0) {
         throw new IllegalArgumentException(BaseResource.NULL_PARAMETER.format("number"));
      }
      WorkItemImpl workItem = new WorkItemImpl(_workList, WorkItem.State.ACTIVE, number);
      _workList.add(workItem);
      _workList.makeCurrent(workItem);
   }
}
