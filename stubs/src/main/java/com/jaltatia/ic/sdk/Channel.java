// Stands in for the vendor's IC client SDK: a media channel of an agent's session.
package com.jaltatia.ic.sdk;

import com.jaltatia.util.BasicEnum;

public interface Channel {
   class Type extends BasicEnum {
      public static final Type VOICE = new Type(0, "VOICE");
      public static final Type EMAIL = new Type(1, "EMAIL");
      public static final Type CHAT = new Type(2, "CHAT");

      private Type(int code, String name) {
         super(code, name);
      }
   }

   class State extends BasicEnum {
      public static final State LOGGED_OUT = new State(0, "LOGGED_OUT");
      public static final State LOGGED_IN = new State(1, "LOGGED_IN");

      private State(int code, String name) {
         super(code, name);
      }
   }

   void login();

   void logout();

   void reset();

   State getState();
}
