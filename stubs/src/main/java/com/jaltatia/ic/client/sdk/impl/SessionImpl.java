// Stands in for the vendor's IC client SDK: a logged-in agent's session.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.client.sdk.framework.SDKObject;
import com.jaltatia.ic.sdk.Channel;
import com.jaltatia.ic.sdk.CodesList;
import com.jaltatia.ic.sdk.ReasonCode;
import com.jaltatia.ic.sdk.Session;
import com.jaltatia.ic.sdk.WorkList;
import com.jaltatia.util.resource.BaseResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionImpl extends SDKObject implements Session {
   private final ClientSession _clientSession;
   private final WorkListImpl _workList = new WorkListImpl();
   private final Map<Channel.Type, Channel> _channels = new HashMap<Channel.Type, Channel>();
   private State _state = State.LOGGED_IN;
   private CodesList _auxReasonCodes = null;

   SessionImpl() throws IOException {
      _clientSession = new ClientSession();
      _channels.put(Channel.Type.VOICE, new VoiceChannelImpl(this, _workList));
      _channels.put(Channel.Type.EMAIL, new ChannelImpl(this));
      _channels.put(Channel.Type.CHAT, new ChannelImpl(this));
   }

   public ClientSession getClientSession() {
      return _clientSession;
   }

   // the aux reason codes come with the start of the session
   public void initialize() {
      List<ReasonCode> codes = new ArrayList<ReasonCode>();
      for (String name : _clientSession.getAuxCodes().keySet()) {
         codes.add(new ReasonCodeImpl(name, this, _clientSession));
      }
      _auxReasonCodes = new CodesList(codes);
   }

   public CodesList getAuxReasonCodes() {
      return _auxReasonCodes;
   }

   public void makeAvailable() {
      changeState(State.AVAILABLE);
   }

   public void enterAuxwork() {
      changeState(State.AUXWORK);
   }

   public void enterAuxwork(ReasonCode reasonCode) {
      if (reasonCode == null || !_clientSession.getAuxCodes().containsKey(reasonCode.getName())) {
         throw new IllegalArgumentException("Not an aux reason code: "
                                            + (reasonCode == null ? null : reasonCode.getName()));
      }
      changeState(State.AUXWORK);
   }

   public Channel getChannel(Channel.Type type) {
      return _channels.get(type);
   }

   public State getState() {
      return _state;
   }

   public WorkList getWorkList() {
      return _workList;
   }

   void logout() {
      changeState(State.LOGGED_OUT);
   }

   private void changeState(State state) {
      if (_state == State.LOGGED_OUT) {
         throw new IllegalStateException(
            BaseResource.INVALID_TRANSITION.format(new Object[] { _state, state }));
      }
      _state = state;
   }
}
