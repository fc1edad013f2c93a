package com.jaltatia.util;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.resource.BaseResource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

/**
 * Class that is responsible for getting configuration parameter values.
 * The parameters come from a local cache, the JNDI environment or the System Properties.
 * 
 * The values for the configuration parameters are stored as Objects. When retrieved from
 * a source (JNDI or System Properties) the values are stored locally in this single instance
 * if caching is enabled. When the same configuration parameter is requested again, the local
 * instance is accessed instead of the source.
 * 
 * All configuration parameters are given by their literal name only. No prefixes, for example
 * java:comp/env/, need to be prepended to the parameter name. Internally, the ConfigParams
 * knows which prefix should be added to the configuration parameter names in order to
 * access the JNDI values.
 * 
 * Configuration parameters can be retrieved from the local cache by using the getLocalParam()
 * method. The local cache can also be manipulated using the getLocalParams() and putParams()
 * methods.
 * 
 */
public class ConfigParams {
   /**
    * A private lock object, so outside code synchronizing on the class cannot block getInstance.
    */
   private static final Object _instanceLock = new Object();              // Synchronization flag for Singleton
   private static ConfigParams _instance     = null;                      // Singleton Instance

   private static final String SYS_USER_PWD_PROPERTY = "jaltatia.ic.sysuser.pwd";
   // DEVNOTE: Add any other system property names to this list to avoid logging their values.
   // This list is maintained so that sensitive data (like passwords) are not logged.
   private static final List<String> _excluded = new ArrayList<String>();

   public static final String JNDI_ENV_DIR    = "java:comp/env";
   private final Map     _params = new HashMap();  // Local Map containing cached parameters.
   private final String  _jndiContextDir;          // Primary JNDI directory for the ConfigParams.
   private final Context _jndiContext;             // Primary JNDI Context for the ConfigParams.
   private boolean       _jndiEnabled;             // JNDI is Enabled
   private boolean       _sysPropsEnabled;         // System Properties are Enabled
   private boolean       _cachingEnabled;          // Caching of parameters enabled

   /**
    * Singleton pattern, returns singleton for entire VM.
    * 
    * @return singleton instance of this class
    */
   public static ConfigParams getInstance() {
      synchronized (_instanceLock) {
         if (_instance == null)
            _instance = new ConfigParams();
         return _instance;
      }
   }

   /**
    * Constructor used if this class is to be extended
    */
   protected ConfigParams() {
      // initJndiContext and initSystemProperties are overridable and called from this constructor,
      // so an override runs before any subclass field is initialized.
      _jndiContextDir  = JNDI_ENV_DIR;
      _jndiContext     = initJndiContext();
      // JNDI is on only if a context was created. Lookups that hit NoInitialContextException
      // switch it off later.
      _jndiEnabled     = (_jndiContext != null);
      _sysPropsEnabled = initSystemProperties();
      _cachingEnabled  = true;
      _excluded.add(SYS_USER_PWD_PROPERTY);
      // NOTE: for added security, add any other System Property names to _excluded above
   }

   /**
    * Creating a context can succeed even when no naming provider is configured. Lookups then throw
    * NoInitialContextException, which the lookup methods handle by disabling JNDI.
    */
   protected Context initJndiContext() {
      try {
         return new InitialContext();
      }
      catch (NamingException ne) {
         if (getLogger().isInfoEnabled())
            getLogger().info("JNDI not enabled");
         return null;
      }
   }
   
   /**
    * Probes access once. A SecurityException turns System Properties off for this instance.
    */
   protected boolean initSystemProperties() {
      try {
         System.getProperties();
         return true;
      }
      catch (SecurityException se) {
         if (getLogger().isInfoEnabled())
            getLogger().info("System Properties not enabled");
         return false;
      }
   }
   
   public boolean isJndiEnabled() {
      return _jndiEnabled;
   }
   
   public void setJndiEnabled(boolean flag) {
      // Logs only when the flag actually changes.
      if (_jndiEnabled != flag) {
         _jndiEnabled = flag;
         if (!flag) {
            if (getLogger().isInfoEnabled())
               getLogger().info("JNDI not enabled");
         }
         else {
            if (getLogger().isInfoEnabled())
               getLogger().info("JNDI enabled");
         }
      }
   }
   
   public boolean isSystemPropertiesEnabled() {
      return _sysPropsEnabled;
   }
   
   public void setSystemPropertiesEnabled(boolean flag) {
      if (_sysPropsEnabled != flag) {
         _sysPropsEnabled = flag;
         if (!flag) {
            if (getLogger().isInfoEnabled())
               getLogger().info("System Properties not enabled");
         }
         else {
            if (getLogger().isInfoEnabled())
               getLogger().info("System Properties enabled");
         }
      }
   }
   
   public Context getJndiContext() {
      return _jndiContext;
   }
   
   private Log getLogger() {
      return LogFactory.getLog(getClass().getName());
   }   

   /**
    * Looks in the local cache first, then JNDI, then System Properties, and the first non-null
    * value wins. Values found in JNDI or System Properties are copied into the cache. Later
    * changes at the source are not seen for that key until set(key, null) clears it. Returns null
    * when no source has the key.
    */
   public Object get(String key) {
      if (key == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));

      Object value = getLocalParam(key);
      // A cached JNDI hit is non-null, so the System Properties lookup below is skipped.
      if (value == null && _jndiEnabled) {
         value = getJndiParam(key);
         if (value != null && _cachingEnabled)
            setLocalParam(key, value);
      }
      if (value == null && _sysPropsEnabled) {
         value = getSystemParam(key);
         if (value != null && _cachingEnabled)
            setLocalParam(key, value);
      }
      return value;
   }

   public Object get(String key, Object defaultValue) {
      // The default value is returned but never cached.
      Object value = get(key);
      if (value != null)
         return value;
      return defaultValue;
   }

   /**
    * Inserts (or overrides) a parameter into the Local Parameters Map.
    *
    * @param key - Local Key
    * @param value - Local Value
    */
   public void set(String key, Object value) {
      if (key == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));
      // A null value removes the local entry, so the next get falls through to JNDI and System
      // Properties again.
      setLocalParam(key, value);
   }

   /**
    * Gets a parameter value from local cache, the JNDI context
    * or the System properties.
    *      
    * @param key -  - Name of the parameter to be retrieved.
    * @return the value retrieved from local cache, JNDI context,
    * System properties or null if not found.
    */
   public String getParam(String key) {
      Object value = get(key);
      if (value != null)
         return value.toString();
      return null;
   }

   /**
    * Gets a parameter value from local cache, the JNDI context
    * or the System properties.
    * 
    * @param key -  - Name of the parameter to be retrieved
    * @param defaultValue - Default Value to be returned if the parameter not found.      
    * @return the value retrieved from local cache, JNDI context,
    * System properties or the default value if not found.
    */
   public String getParam(String key, String defaultValue) {
      // Returns null only when the parameter is missing and the default is null.
      Object value = get(key, defaultValue);
      if (value != null)
         return value.toString();
      return null;
   }

   /**
    * Gets an int parameter value from local cache, the JNDI context
    * or the System properties.
    * 
    * @param paramName - Parameter Name
    * @param defaultValue - Default Value (return if no value found or not a number)
    * @return  int - int value of the Parameter
    */
   public int getIntParam(String paramName, int defaultValue) {
      String value = getParam(paramName);
      if (value != null) {
         try {
            // No trimming is done. "42" gives 42, while " 42", "4.2" or "" give defaultValue.
            return Integer.parseInt(value);
         }
         catch (NumberFormatException nfe) {
            // Do nothing. Will return defaultValue.
         }
      }
      return defaultValue;
   }

   /**
    * Gets a boolean parameter value from local cache, the JNDI context
    * or the System properties. A "true" or "1" returns true.
    *
    * @param paramName - Parameter Name
    * @param defaultValue - Default Value (return if no value found)
    * @return  true or false
    */
   public boolean getBoolParam(String paramName, boolean defaultValue) {
      String value = getParam(paramName);
      // Any other present value, such as "yes" or "", gives false rather than defaultValue.
      if (value != null)
         return ("true".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value));
      return defaultValue;
   }

   /**
    * Inserts (or overrides) a parameter into the Local Parameters Map.
    *
    * @param key - Parameter Key
    * @param value - Parameter Value
    */
   public void setParam(String key, String value) {
      set(key, value);
   }

   /**
    * Gets a parameter value from the JNDI context.
    * This method will not find a parameter found only in the local cache or the System properties.
    * 
    * @param dir - JNDI directory of the parameter.
    * @param key -  - Name of the parameter to be retrieved.
    * @return the value retrieved from the JNDI context
    * or null if not found.
    */
   public Object getJndiParam(String dir, String key) {
      // The lookup name is dir + "/" + key. For example, "java:comp/env" and "maxRows" give
      // "java:comp/env/maxRows". Every handled failure leaves the result null.
      if (dir == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("dir"));
      if (key == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));

      Object value = null;
      if (_jndiEnabled) {
         try {
            value = _jndiContext.lookup(dir + "/" + key);
         }
         catch (NameNotFoundException nnfe) {
            // DEVNOTE: JNDI Name not found so do nothing.
            if(getLogger().isDebugEnabled())
               getLogger().debug("JNDI parameter '" + dir + "/" + key + "' not found; " + nnfe.getMessage());
         }
         catch (NoInitialContextException nice) {
            // DEVNOTE: No Initial Context for JNDI.  Only log error once and disable JNDI access.
            _jndiEnabled = false;
            if(getLogger().isWarnEnabled())
               getLogger().warn("JNDI not enabled; JNDI parameter '" + dir + "/" + key + "' cannot be found", nice);
         }
         catch (NamingException ne) {
            if(getLogger().isWarnEnabled())
               getLogger().debug("JNDI Naming Exception; JNDI parameter '" + dir + "/" + key + "' cannot be found; " + ne.getMessage());
         }
         catch (NullPointerException np) {
            // A NullPointerException from the lookup is logged and treated as not found.
            if(getLogger().isWarnEnabled())
               //NOTE: if this exception occurs, then there's a bug in the code
               getLogger().warn("NullPointerException; JNDI parameter '" + dir + "/" + key + "' threw an unexpected nullpointer exception [" + np.getMessage() + "]");
         }
      }
      return value;
   }

   /**
    * Gets a parameter value from the JNDI context.
    * Note: the key name should not include the root-level JNDI directory.
    * This method will not find a parameter found only in the local cache or the System properties.

    * @param key -  - Name of the parameter to be retrieved.
    * @return the value retrieved from the JNDI context
    * or null if not found.
    */
   public Object getJndiParam(String key) {
      return getJndiParam(_jndiContextDir, key);
   }

   /**
    * Gets a parameter value from the System properties.
    * 
    * @param key -  - Name of the parameter to be retrieved.
    * @return the value retrieved from System properties
    * or null if not found.
    */
   public Object getSystemParam(String key) {
      if (key == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));

      // Search for the parameter in the System Properties
      Object value = null;
      if (_sysPropsEnabled) {
         try {
            // A denied read turns System Properties off for all later calls on this instance,
            // including get().
            value = System.getProperty(key);
         }
         catch (SecurityException se) {
            _sysPropsEnabled = false;
            if (getLogger().isWarnEnabled())
               getLogger().warn("System Properties not enabled; System Property '" + key + "' cannot be found", se);
         }
      }
      return value;
   }

   /**
    * Gets a parameter value from local cache only.
    * 
    * @param key -  - Name of the parameter to be retrieved.
    * @return the value retrieved from local cache or null
    * if parameter is not found.
    */
   public Object getLocalParam(String key) {
      if (key == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("key"));

      Object value = null;
      // All access to the local map goes through this lock.
      synchronized (_params) {
         value = _params.get(key);
      }
      return value;
   }

   /**
    * Inserts a parameter into the Local Parameters Map.
    *
    * @param key - value key
    * @param value - value to be inserted into the Local Map. If null, then remove the entry from the map.
    */
   protected void setLocalParam(String key, Object value) {
      synchronized (_params) {
         // A null value is removed rather than stored, so a cached null never hides the JNDI or
         // System Properties value.
         if (value != null)
            _params.put(key, value);
         else
            _params.remove(key);
      }
   }

   /**
    * Retrieves all the configuration parameters in the given
    * directory of the JNDI environment.
    */
   public Map getJndiParams(String dir) {
      // Lists the directory and looks up each name. A name that disappears between the list and
      // its lookup is skipped. Any other NamingException during a lookup ends the walk in the
      // outer catch, so the entries collected so far are returned. On any failure the result is a
      // map, never null.
      if (dir == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("dir"));

      Map resultSet = new HashMap();
      if (_jndiEnabled) {
         NamingEnumeration e = null;
         try {
            // Get the list of NamingEnumerations under JNDI root directory
            e = _jndiContext.list(dir);
            while (e.hasMore()) {
               NameClassPair propDesc = (NameClassPair)e.next();
               if (propDesc != null) {
                  try {
                     Object propValue = _jndiContext.lookup(dir + "/" + propDesc.getName());
                     // Keys are names relative to dir, without the prefix, which is the form
                     // get(key) expects.
                     resultSet.put(propDesc.getName(), propValue);
                     if (getLogger().isInfoEnabled())
                        getLogger().info(dir + "/" + propDesc.getName() + "(" + propDesc.getClassName() + ") = " + propValue);
                  }
                  catch (NameNotFoundException nnfe) {
                     if (getLogger().isInfoEnabled())
                        getLogger().info(dir + "/" + propDesc.getName() + "(" + propDesc.getClassName() + ") not found");
                  }
               }
            }
         }
         catch (NameNotFoundException nnfe) {
            if (getLogger().isDebugEnabled())
               getLogger().debug("JNDI directory '" + dir + "' not found; " + nnfe.getMessage());
         }
         catch (NoInitialContextException nice) {
            // DEVNOTE: No Initial Context for JNDI.  Only log error once and disable JNDI access.
            _jndiEnabled = false;
            if (getLogger().isWarnEnabled())
               getLogger().warn("JNDI not enabled", nice);
         }
         catch (NamingException ne) {
            if (getLogger().isWarnEnabled())
               getLogger().warn("JNDI Naming Exception", ne);
         }
         finally {
            // The enumeration is always closed, and a failure to close is ignored.
            try {
               if (e != null)
                  e.close();
            }
            catch (NamingException ne) {
            }
         }
      }
      return resultSet;
   }

   /**
    * Retrieves all the configuration parameters in the primary
    * directory of the JNDI environment.
    */
   public Map getJndiParams() {
      return getJndiParams(_jndiContextDir);
   }

   public void retrieveJndiParams() {
      if (_cachingEnabled) {
         if (getLogger().isInfoEnabled())
            getLogger().info("Retrieving JNDI Environment Parameters...");
         // Bulk-loads the primary directory into the local cache, overwriting local entries with
         // the same names.
         putParams(getJndiParams());
      }
   }

   /**
    * Retrieves all the System Properties and log message with their values.
    */
   public Map getSystemParams() {
      Map resultSet = new HashMap();
      if (_sysPropsEnabled) {
         try {
            Enumeration e = System.getProperties().propertyNames();
            while (e.hasMoreElements()) {
               String propName = (String)e.nextElement();
               if (propName != null) {
                  Object propValue = System.getProperty(propName);
                  resultSet.put(propName, propValue);

                  // DEVPNOTE: exclude properties that might hold sensitive information.
                  if (getLogger().isInfoEnabled() && !_excluded.contains(propName)) {
                     getLogger().info(propName + "(" + String.class.getName() + ") = " + propValue);
                  }
               }
            }
         }
         catch (SecurityException se) {
            // Entries read before the SecurityException are kept in the returned map.
            _sysPropsEnabled = false;
            if (getLogger().isWarnEnabled())
               getLogger().warn("System Properties not enabled");
         }
      }
      return resultSet;
   }

   public void retrieveSystemParams() {
      if (_cachingEnabled) {
         if (getLogger().isInfoEnabled())
            getLogger().info("Retrieving System Properties...");
         putParams(getSystemParams());
      }
   }

   /**
    * Gets a snapshot of the local parameters map.
    *  
    * @return Map of all local parameters
    */
   public Map getLocalParams() {
      synchronized (_params) {
         // Returns a copy, so callers can iterate without holding the lock or seeing later
         // changes.
         return new HashMap(_params);
      }
   }

   /**
    * Gets all parameters from Local Parameters, JNDI Environment and System Properties.
    * 
    * @return Map of all parameters
    */
   public Map getAllParams() {
      // Later putAll calls win, so local values override JNDI values, which override System
      // Properties. This matches the lookup order of get(). JNDI and System Properties are read
      // fresh here and not cached.
      Map resultSet = new HashMap();
      resultSet.putAll(getSystemParams());
      resultSet.putAll(getJndiParams());
      resultSet.putAll(getLocalParams());
      return resultSet;
   }

   public void putParams(Map params) {
      if (params == null)
         throw new NullPointerException(BaseResource.NULL_PARAMETER.format("params"));
      synchronized (_params) {
         // Unlike setLocalParam, a null value in the map is stored as it is. get() treats that key
         // as missing and falls through to the other sources.
         _params.putAll(params);
      }
   }

// Overrides of Object
   
   public String toString() {
      synchronized (_params) {
         return _params.toString();
      }
   }
}
