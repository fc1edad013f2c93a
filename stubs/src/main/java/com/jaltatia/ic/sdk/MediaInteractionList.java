// Stands in for the vendor's IC client SDK: a work item's media interactions by id.
package com.jaltatia.ic.sdk;

import java.util.Map;

public class MediaInteractionList {
   private final Map<String, MediaInteraction> _mediaInteractions;

   public MediaInteractionList(Map<String, MediaInteraction> mediaInteractions) {
      _mediaInteractions = mediaInteractions;
   }

   public MediaInteraction getMediaInteraction(String id) {
      return _mediaInteractions.get(id);
   }
}
