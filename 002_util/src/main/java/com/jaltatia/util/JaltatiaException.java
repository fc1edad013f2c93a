/*
 * Checked exception whose text comes from a required resource, formatted with the optional
 * parameters. If the resource yields no text, the superclass message, which is derived from the
 * cause, is used instead.
 */
package com.jaltatia.util;

import com.jaltatia.util.resource.JaltatiaResource;

import java.util.Locale;

public class JaltatiaException extends Exception {
   private final JaltatiaResource _resource;
   private final Object[] _params;

   public JaltatiaException(JaltatiaResource resource) {
      this(resource, null, null);
   }
   
   public JaltatiaException(JaltatiaResource resource, Object[] params) {
      this(resource, params, null);
   }
   
   public JaltatiaException(JaltatiaResource resource, Throwable cause) {
      this(resource, null, cause);
   }
   
   public JaltatiaException(JaltatiaResource resource, Object[] params, Throwable cause) {
      super(cause);
      if (resource == null)
         throw new NullPointerException("JaltatiaResource");
      _resource = resource;
      // Cloning keeps later changes to the caller's array from altering the message, though the
      // elements themselves are shared.
      _params = params == null ? null : params.clone();
   }

   public String getMessage() {
      String message = getResourceMessage();
      return message == null ? super.getMessage() : message;
   }
   
   public String getLocalizedMessage(Locale locale) {
      if (_resource == null)
         return null;
      // Unlike getMessage, this always formats, passing a null array when no parameters were
      // given.
      return _resource.format(_params, locale);
   }
   
   public String getLocalizedMessage() {
      return getLocalizedMessage(Locale.getDefault());
   }
   
   public JaltatiaResource getResource() {
      return _resource;
   }

   private String getResourceMessage() {
      if (_resource == null)
         return null;
      // With no parameters the resource's toString is used instead of format, so an empty array
      // behaves like null.
      if (_params == null || _params.length == 0)
         return _resource.toString();
      return _resource.format(_params);
   }
}
