// Stands in for the vendor's IC client SDK: the client's side of a session with the contact centre.
package com.jaltatia.ic.client.sdk.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ClientSession {
   private final Map<String, String> _auxCodes = new LinkedHashMap<String, String>();

   // the aux reason codes of the centre's settings, named 1..n in list order
   ClientSession() throws IOException {
      Properties settings = new Properties();
      InputStream in = ClientSession.class.getResourceAsStream("ic-sdk.properties");
      try {
         settings.load(in);
      } finally {
         in.close();
      }
      String[] displayNames = settings.getProperty("auxReasonCodes").split(",");
      for (int i = 0; i < displayNames.length; i++) {
         _auxCodes.put(String.valueOf(i + 1), displayNames[i].trim());
      }
   }

   // display names by code name
   Map<String, String> getAuxCodes() {
      return _auxCodes;
   }
}
