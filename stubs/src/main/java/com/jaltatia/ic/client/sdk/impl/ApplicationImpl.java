// Stands in for the vendor's IC client SDK: the contact centre, run in-process.
package com.jaltatia.ic.client.sdk.impl;

import com.jaltatia.ic.sdk.Application;
import com.jaltatia.ic.sdk.Session;
import com.jaltatia.util.resource.BaseResource;

import java.util.HashMap;
import java.util.Map;

public class ApplicationImpl implements Application {
   // the centre's agents and their passwords, shared by every Application of this process
   private static final Map<String, String> _passwords = new HashMap<String, String>();
   private final Map<String, SessionImpl> _sessions = new HashMap<String, SessionImpl>();

   // the centre runs in this process: the address only names it
   public ApplicationImpl(String sdkAddress) {
   }

   public synchronized Session login(String agentLoginID, String password, String extensionNumber,
                                     String newPassword) throws Exception {
      if (agentLoginID == null || agentLoginID.length() == 0 || password == null || password.length() == 0) {
         throw new IllegalArgumentException("An agent login id and a password are needed");
      }
      String known = _passwords.get(agentLoginID);
      if (known != null && !known.equals(password)) {
         throw new SecurityException("Wrong password for agent " + agentLoginID);
      }
      _passwords.put(agentLoginID, newPassword == null || newPassword.length() == 0 ? password : newPassword);
      SessionImpl session = new SessionImpl();
      _sessions.put(agentLoginID, session);
      Switch.register(extensionNumber, session);
      return session;
   }

   public synchronized void logout(String agentLoginID) {
      SessionImpl session = _sessions.remove(agentLoginID);
      if (session == null) {
         throw new IllegalStateException(
            BaseResource.INVALID_STATE.format("agent " + agentLoginID + " is not logged in"));
      }
      session.logout();
      Switch.unregister(session);
   }
}
