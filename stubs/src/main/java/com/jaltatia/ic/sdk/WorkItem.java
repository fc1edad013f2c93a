// Stands in for the vendor's IC client SDK: one piece of an agent's work, here a call.
package com.jaltatia.ic.sdk;

import com.jaltatia.util.BasicEnum;

public interface WorkItem {
   class State extends BasicEnum {
      public static final State ALERTING = new State(0, "ALERTING");
      public static final State ACTIVE = new State(1, "ACTIVE");
      public static final State HELD = new State(2, "HELD");
      public static final State WRAP_UP = new State(3, "WRAP_UP");
      public static final State COMPLETED = new State(4, "COMPLETED");

      private State(int code, String name) {
         super(code, name);
      }
   }

   class CollaborationIntent extends BasicEnum {
      public static final CollaborationIntent CONSULT = new CollaborationIntent(0, "CONSULT");
      public static final CollaborationIntent CONFERENCE = new CollaborationIntent(1, "CONFERENCE");

      private CollaborationIntent(int code, String name) {
         super(code, name);
      }
   }

   String getId();

   State getState();

   void accept();

   void decline();

   void release();

   void complete();

   void makeCurrent();

   void transfer(String destination, AddressBook.DestinationType type, String description);

   void collaborationBegin(CollaborationIntent intent, MediaInteraction mediaInteraction,
                           String destination, AddressBook.DestinationType type, String description);

   void collaborationCancel();

   void collaborationComplete();

   NameValueList getContactAttributes();

   void setContactAttributes(NameValueList contactAttributes);

   MediaInteractionList getMediaInteractionList();
}
