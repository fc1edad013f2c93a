package com.jaltatia.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Uses an empty anonymous ConfigParams to check that values come from system properties, are
 * cached once read, fall back to the default when missing or unparsable, and that the missing JNDI
 * setup is logged.
 */
public class ConfigParamsTest {

   @Test
   public void readsSystemPropertiesAndLogsThatJndiIsMissing() {
      ConfigParams params = new ConfigParams() {};
      final List messages = new ArrayList();
      // The logger is named after the anonymous subclass, so the handler sees the messages logged
      // for these params.
      Logger logger = Logger.getLogger(params.getClass().getName());
      Handler handler = new Handler() {
         public void publish(LogRecord record) {
            messages.add(record.getMessage());
         }
         public void flush() {}
         public void close() {}
      };
      logger.addHandler(handler);
      System.setProperty("configparamstest.port", "8080");
      try {
         // The property "8080" is parsed, so the default of 1 is not used.
         assertEquals(8080, params.getIntParam("configparamstest.port", 1));
      } finally {
         logger.removeHandler(handler);
         System.clearProperty("configparamstest.port");
      }
      assertFalse(params.isJndiEnabled());
      assertTrue(messages.get(0).toString().startsWith("JNDI not enabled"));
   }

   @Test
   public void cachesValuesAndFallsBackToDefaults() {
      ConfigParams params = new ConfigParams() {};
      System.setProperty("configparamstest.flag", "1");
      // "big" is not a number, so getIntParam gives the default 7.
      System.setProperty("configparamstest.size", "big");
      try {
         // "1" counts as true.
         assertTrue(params.getBoolParam("configparamstest.flag", false));
         assertEquals(7, params.getIntParam("configparamstest.size", 7));
      } finally {
         System.clearProperty("configparamstest.flag");
         System.clearProperty("configparamstest.size");
      }
      // Cached: after the properties are cleared, the value read earlier is still there.
      assertEquals("1", params.getLocalParam("configparamstest.flag"));
      assertTrue(params.getBoolParam("configparamstest.flag", false));
      params.setParam("configparamstest.flag", "no");
      assertFalse(params.getBoolParam("configparamstest.flag", true));
      // Setting null drops the value, so getBoolParam returns its default of true.
      params.set("configparamstest.flag", null);
      assertTrue(params.getBoolParam("configparamstest.flag", true));
      assertEquals("none", params.getParam("configparamstest.missing", "none"));
      try {
         params.get(null);
         fail();
      } catch (NullPointerException e) {
         assertEquals("Parameter key must not be null", e.getMessage());
      }
   }
}
