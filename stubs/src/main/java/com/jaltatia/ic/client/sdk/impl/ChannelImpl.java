// Stands in for the vendor's IC client SDK: a media channel of an agent's session.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.ic.sdk.Channel;
import com.jaltatia.ic.sdk.Session;
import com.jaltatia.util.resource.BaseResource;

class ChannelImpl implements Channel {
   private final Session _session;
   private State _state = State.LOGGED_OUT;

   ChannelImpl(Session session) {
      _session = session;
   }

   public void login() {
      changeState(State.LOGGED_OUT, State.LOGGED_IN);
   }

   public void logout() {
      changeState(State.LOGGED_IN, State.LOGGED_OUT);
   }

   // logs the channel in afresh, whatever its state
   public void reset() {
      changeState(getState(), State.LOGGED_IN);
   }

   // a channel ends with its session
   public State getState() {
      return _session.getState() == Session.State.LOGGED_OUT ? State.LOGGED_OUT : _state;
   }

   private void changeState(State from, State to) {
      if (_session.getState() == Session.State.LOGGED_OUT || getState() != from) {
         throw new IllegalStateException(
            BaseResource.INVALID_TRANSITION.format(new Object[] { getState(), to }));
      }
      _state = to;
   }
}
