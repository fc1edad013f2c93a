package com.jaltatia.util.statemanagement.statistic;

import com.jaltatia.util.BasicEnum;

/**
 * This class represents <code>State</code> set of objects.
 */
public class State extends BasicEnum {

  /** 
   * Constructs object with specified code and name.
   * 
   * @param code - object code
   * @param name - object name
   */
  protected State(int code, String name) {
    // Code and name go unchanged to BasicEnum; this class adds no state of its own.
    super(code, name);
  }

}
