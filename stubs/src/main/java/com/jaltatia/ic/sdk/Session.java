// Stands in for the vendor's IC client SDK: a logged-in agent's session.
package com.jaltatia.ic.sdk;

import com.jaltatia.util.BasicEnum;

public interface Session {
   class State extends BasicEnum {
      public static final State LOGGED_IN = new State(0, "LOGGED_IN");
      public static final State AVAILABLE = new State(1, "AVAILABLE");
      public static final State AUXWORK = new State(2, "AUXWORK");
      public static final State LOGGED_OUT = new State(3, "LOGGED_OUT");

      private State(int code, String name) {
         super(code, name);
      }
   }

   void initialize();

   CodesList getAuxReasonCodes();

   void makeAvailable();

   void enterAuxwork();

   void enterAuxwork(ReasonCode reasonCode);

   Channel getChannel(Channel.Type type);

   State getState();

   WorkList getWorkList();
}
