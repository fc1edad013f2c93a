// Stands in for the vendor's IC client SDK: a voice work item; its call is under the item's own id.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.ic.sdk.AddressBook;
import com.jaltatia.ic.sdk.MediaInteraction;
import com.jaltatia.ic.sdk.MediaInteractionList;
import com.jaltatia.ic.sdk.NameValue;
import com.jaltatia.ic.sdk.NameValueList;
import com.jaltatia.ic.sdk.WorkItem;
import com.jaltatia.util.RandomGUID;
import com.jaltatia.util.resource.BaseResource;

import java.util.HashMap;
import java.util.Map;

class WorkItemImpl implements WorkItem {
   private final String _id = new RandomGUID().toString();
   private final WorkListImpl _workList;
   private final MediaInteractionList _mediaInteractions;
   private State _state;
   private CollaborationIntent _collaboration = null;
   private NameValueList _contactAttributes = new NameValueList();

   // the customer's phone number comes with the call as a contact attribute
   WorkItemImpl(WorkListImpl workList, State state, String phoneNumber) {
      _workList = workList;
      _state = state;
      _contactAttributes.addNameValue("phoneNumber", phoneNumber);
      Map<String, MediaInteraction> mediaInteractions = new HashMap<String, MediaInteraction>();
      mediaInteractions.put(_id, new VoiceMediaInteractionImpl(this));
      _mediaInteractions = new MediaInteractionList(mediaInteractions);
   }

   public String getId() {
      return _id;
   }

   public State getState() {
      return _state;
   }

   public void accept() {
      changeState(State.ALERTING, State.ACTIVE);
   }

   public void decline() {
      changeState(State.ALERTING, State.COMPLETED);
      _workList.remove(this);
   }

   // ends the call, ringing or not; a released call stays released until the wrap-up is complete
   public void release() {
      check(_state != State.COMPLETED, "release");
      _state = State.WRAP_UP;
      _collaboration = null;
   }

   public void complete() {
      changeState(State.WRAP_UP, State.COMPLETED);
      _workList.remove(this);
   }

   public void makeCurrent() {
      check(_state != State.COMPLETED, "makeCurrent");
      _workList.makeCurrent(this);
   }

   // the customer goes to the destination, the agent to wrap-up
   public void transfer(String destination, AddressBook.DestinationType type, String description) {
      check((_state == State.ACTIVE || _state == State.HELD) && _collaboration == null, "transfer");
      checkDestination(destination);
      _state = State.WRAP_UP;
   }

   public void collaborationBegin(CollaborationIntent intent, MediaInteraction mediaInteraction,
                                  String destination, AddressBook.DestinationType type, String description) {
      check(_state == State.ACTIVE && _collaboration == null, "collaborationBegin");
      checkDestination(destination);
      _collaboration = intent;
   }

   public void collaborationCancel() {
      check(_collaboration != null, "collaborationCancel");
      _collaboration = null;
   }

   // a consult ends with the consulted party taking the customer, a conference with all on the call
   public void collaborationComplete() {
      check(_collaboration != null, "collaborationComplete");
      if (_collaboration == CollaborationIntent.CONSULT) {
         _state = State.WRAP_UP;
      }
      _collaboration = null;
   }

   public NameValueList getContactAttributes() {
      return copy(_contactAttributes);
   }

   public void setContactAttributes(NameValueList contactAttributes) {
      check(_state != State.COMPLETED, "setContactAttributes");
      _contactAttributes = copy(contactAttributes);
   }

   public MediaInteractionList getMediaInteractionList() {
      return _mediaInteractions;
   }

   void changeState(State from, State to) {
      if (_state != from) {
         throw new IllegalStateException(BaseResource.INVALID_TRANSITION.format(new Object[] { _state, to }));
      }
      _state = to;
   }

   private void check(boolean allowed, String operation) {
      if (!allowed) {
         throw new IllegalStateException(BaseResource.INVALID_STATE.format(operation + " in " + _state));
      }
   }

   private static void checkDestination(String destination) {
      if (destination == null || destination.length() == 0) {
         throw new IllegalArgumentException(BaseResource.NULL_PARAMETER.format("destination"));
      }
   }

   private static NameValueList copy(NameValueList nameValueList) {
      NameValueList copy = new NameValueList();
      for (NameValue nameValue : nameValueList.getNameValues()) {
         copy.addNameValue(nameValue.getName(), nameValue.getValue());
      }
      return copy;
   }
}
