package com.jaltatia.util.statemanagement.statistic;

import com.jaltatia.util.BasicEnum;

/**
 * This class represents <code>Status</code> set of objects.
 */
public class Status extends BasicEnum {
  /**
   * Constructs object with specified code and name.
   * 
   * @param code - status code
   * @param name - status name
   */
  protected Status(int code, String name) {
    super(code, name);
  }

}
