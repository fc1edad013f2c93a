package com.jaltatia.util.statemanagement.statistic;

import com.jaltatia.util.BasicEnum;

/**
 * This class represents <code>Activity</code> set of objects.
 */
public class Activity extends BasicEnum {
  /** 
   * Constructs object with specified code and name.
   * 
   * @param code - activity code
   * @param name - activity name
   */
  protected Activity(int code, String name) {
    // Code and name go unchanged to BasicEnum; this class adds no state of its own.
    super(code, name);
  }

}
