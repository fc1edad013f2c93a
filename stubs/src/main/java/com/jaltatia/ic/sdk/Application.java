// Stands in for the vendor's IC client SDK: the contact centre an agent logs in to.
package com.jaltatia.ic.sdk;

public interface Application {
   Session login(String agentLoginID, String password, String extensionNumber, String newPassword)
      throws Exception;

   void logout(String agentLoginID);
}
