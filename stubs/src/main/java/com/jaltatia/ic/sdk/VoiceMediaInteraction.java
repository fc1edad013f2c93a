// Stands in for the vendor's IC client SDK: the call of a voice work item.
package com.jaltatia.ic.sdk;

public interface VoiceMediaInteraction extends MediaInteraction {
   void hold();

   void reconnect();

   void sendDTMFDigits(String digits);
}
