// Stands in for the vendor's IC client SDK: the channel that places calls.
package com.jaltatia.ic.sdk;

public interface VoiceChannel extends Channel {
   void makeCall(String number, AddressBook.DestinationType type, String description);
}
