package com.jaltatia.util.statemanagement.statistic;

import com.jaltatia.util.BasicEnum;
import com.jaltatia.util.resource.BaseResource;
import com.jaltatia.util.statemanagement.TransitionMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Base functionality to track any object statistic.
 * 
 * <p>
 * Can be used in one of the various ways:
 * 
 * <ul>
 * <li/>Keeps and returns information of on any set of conditions (customer must
 * provide condition definition) - method {@link #setCondition}.
 * <li/>Checks validity of setting new condition basing on condition state
 * transition map (customer must provide map) - method
 * {@link #isValidTransition}.
 * <li/>Keeps each condition set time and all condition set duration
 * (duration can be predicted for current condition).
 * <li/>Calculates and returns statistic information for the custom's
 * conditions: condition set count and condition cumulative set duration.
 * </ul>
 * 
 * <p>
 * In general above functionality can be implemented by the following way
 * inherit <code>StatisticList</code> and implement custom methods to
 * manage statistic information for your set of conditions if any.
 */
public abstract class StatisticList {
  
  /** Minimum capacity of the list. */
  public static final int   MIN_LIST_SIZE =  2;   
  /** Default list capacity. */
  public static final int   DEFAULT_LIST_CAPACITY  = 5;   


  /** 
   * Record of any condition.
   */
  public static class ConditionRecord {
    private final BasicEnum        m_condition;
    private final Object           m_reason;
    private final long             m_startTime;
    /**
     * Stays -1 while the condition is current; save() replaces it with the measured duration.
     */
    private long                   m_duration;
    private final StatisticRecord  m_statisticRec;
    
    /** 
     * Create condition record
     * 
     * @param statisticMap 
     *        <code>Map</code> where <code>StatisticRecord</code> is mapped to the each
     *        condition
     * @param condition 
     *        condition specified by the enumerated value
     * @param reason    
     *        reason for setting such condition
     */
    protected ConditionRecord(Map statisticMap, BasicEnum condition, Object reason) {
      m_condition = condition;
      m_reason = reason;
      m_startTime = System.currentTimeMillis();
      // The -1 marks the record as still running, so duration() reports time elapsed up to now.
      m_duration = -1;
      
      // Lookup and insert happen under the map lock, so records created at the same time for one
      // condition share a single StatisticRecord and both counts land on it.
      synchronized (statisticMap) {
        StatisticRecord statisticRec = (StatisticRecord)statisticMap.get(m_condition);
        if (statisticRec == null) {
            statisticRec = new StatisticRecord(); 
            statisticMap.put(m_condition, statisticRec);
        }
        // Every record of the same condition points at this one shared StatisticRecord.
        m_statisticRec = statisticRec;
        
        // increment condition set value (not depend on duration of the condition)
        m_statisticRec.incCount(m_startTime);
      }
    }
    
    /** 
     * Copy condition record.
     * 
     * @param statisticMap 
     *        <code>Map</code> holding the copied <code>StatisticRecord</code>
     *        of the condition
     * @param srcRec    
     *        condition record for copy
     */
    protected ConditionRecord(Map statisticMap, ConditionRecord srcRec) {
      m_condition = srcRec.m_condition;
      m_reason = srcRec.m_reason;
      m_startTime = srcRec.m_startTime;
      m_duration = srcRec.m_duration;
      // The target map must already hold a record for this condition. It is only looked up here,
      // never created, and the count is not incremented again.
      m_statisticRec = (StatisticRecord)statisticMap.get(m_condition);
    }
    
    /** 
     * Get condition value.
     * 
     * @return condition set in this record as specified by the enumerated value
     */
    protected BasicEnum condition() {
      return m_condition;
    }
    
    /** 
     * Get reason for such condition.
     * 
     * @return reason for setting the particular condition stored
     *         in this record
     */
    public Object reason() {
      return m_reason;
    }
    
    /** 
     * Get start time when condition was set.
     * 
     * @return start time when condition was set
     */
    public long time() {
      return m_startTime;
    }
   
    /**
     * Get condition duration.
     * 
     * @return duration set for the particular condition stored
     *         in this record or if duration was not set yet, duration will
     *         be calculated as 'current time' minus 'condition start time' 
     */
    public long duration() {
      // Example: started at 1000, not yet saved, now 1500 gives 500.
      if (m_duration >= 0) {
        return m_duration; 
      }
      return (System.currentTimeMillis() - m_startTime);
    }

    /**
     * Save calculated condition time in the statistic.
     * 
     * @param endTime end time of the condition
     */
    private void save(long endTime) {
      // Duration and cumulative time are updated under the same lock, so readers of the
      // StatisticRecord never see one changed without the other.
      synchronized (m_statisticRec) {
        // m_duration is overwritten on every call. The cumulative total grows only on the first
        // save after the condition was set, because updateCumulativeTime checks m_active.
        m_duration = endTime - m_startTime;
        m_statisticRec.updateCumulativeTime(m_duration);
      }
    }
    
    /**
     * Get statistic record for this condition.
     * 
     * @return statistic record for this condition
     */
    public StatisticRecord statisticRec() {
      return m_statisticRec;
    }
    
  }
    
  /** 
   * Create condition record.
   * 
   * @param condition condition value
   * @param reason reason for setting it
   * @return new condition record for specified condition value
   */
  protected ConditionRecord createConditionRecord(BasicEnum condition, Object reason) {
    // Subclasses may override this to return their own record type. Any such record still runs the
    // ConditionRecord constructor, which increments the condition's count.
    return new ConditionRecord(m_statisticMap, condition, reason);
  }
  
  
  /** 
   * Accumulated statistic information for the particular condition set.
   */
  public static class StatisticRecord {
    private int      m_count; 
    private long     m_cumulativeTime;
    private long     m_lastStartTime;
    private long     m_lastDuration;
    private boolean  m_active;
    
    /**
     * Default constructor.
     */
    protected StatisticRecord() {
      m_count = 0;
      m_cumulativeTime = 0;
      // Placeholder start time. The first incCount replaces it before the record is active.
      m_lastStartTime = System.currentTimeMillis();
      m_lastDuration = 0;
      m_active = false;
    }
    
    /**
     * Copy constructor.
     * 
     * @param srcRec statistic record for copy
     */
    protected StatisticRecord(StatisticRecord srcRec) {
      // Locking the source gives a consistent snapshot of all five fields.
      synchronized (srcRec) {
        m_count = srcRec.m_count;
        m_cumulativeTime = srcRec.m_cumulativeTime;
        m_lastStartTime = srcRec.m_lastStartTime;
        m_lastDuration = srcRec.m_lastDuration;
        m_active = srcRec.m_active;
      }
    }
    
    /**
     * Get condition setting count.
     * 
     * @return  condition setting count.
     */
    public synchronized int count() {
      return m_count;
    }

    /**
     * Get total duration of all the particular condition settings.
     * 
     * @return total duration of all the particular condition settings.
     */
    public synchronized long cumulativeTime() {
      // while the condition is still active, include the time elapsed
      // since its last start
      if (m_active) {
        // Example: 3000 ms accumulated, active since 10000, now 10500 gives 3500.
        return (m_cumulativeTime + (System.currentTimeMillis() - m_lastStartTime));
      }
      return m_cumulativeTime;
    }
    
    /**
     * Get last condition start time.
     * 
     * @return  last condition start time 
     */
    public synchronized long lastStartTime() {
      return m_lastStartTime;
    }
    
    /**
     * Get last condition setting duration.
     * 
     * @return  last condition setting duration 
     */
    public synchronized long lastDuration() {
      return m_lastDuration;
    }

    /**
     * Get average duration of the condition setting.
     * 
     * @return average duration of the condition setting 
     */
    public synchronized long aveDuration() {
      // average time is not confirmed if condition active
      return m_count > 0 ? (cumulativeTime() / m_count) : 0;
    }
    
    
    /**
     * Increment counter of this condition setting.
     * 
     * @param startTime start time when condition was set.
     */
    private synchronized void incCount (long startTime) {
      // The last duration reads 0 until this setting is saved.
      ++m_count;
      m_lastStartTime = startTime;
      m_lastDuration = 0;
      m_active = true;
    }
    
    /**
     * Update cumulative time of the specified condition. 
     * 
     * @param  duration time in ms when condition was (or is) set.
     * 
     */
    private synchronized void updateCumulativeTime (long duration) {
      // A StatisticRecord is shared by every record of its condition. It is active only between
      // the latest incCount and the first save after it, so older records cannot add time twice.
      if (m_active) {
        // method can be called many times for the same last condition record,
        // so cumulative time is updated only if the last duration was not added yet.
        m_cumulativeTime += duration;
        m_lastDuration = duration;
        m_active = false;
      }
    }
  }
  
  
  /**
   * Newest record first. It never holds more than m_maxCapacity items.
   */
  private final LinkedList               m_conditionHistory;
  private Object                         m_owner;
  
  private final TransitionMap            m_transitionMap;

  /**
   * Maps each condition to its StatisticRecord. Entries are never removed when history is trimmed,
   * so counts and times cover every setting, not only the ones still in history.
   */
  private final Map                      m_statisticMap;
  private final int                      m_maxCapacity;

  
  /**
   * Create statistic list with specified parameters
   * 
   * @param owner
   *        object owner
   * @param maxCapacity
   *        max list capacity, must be <code>&gt;= MIN_LIST_SIZE</code>,
   *        if <code>DEFAULT_LIST_CAPACITY</code> should be used, this parameter
   *        can be skipped in the overloaded method
   * @param transitionMap
   *        <code>TransitionMap</code> object that represents acceptable states transitions,
   *        must not be <code>null</code>; if it is empty, any transitions will be accepted.
   */
  private StatisticList(Object owner, int maxCapacity, TransitionMap transitionMap) {
    // The transition map is checked before the capacity, so a null map is reported even when the
    // capacity is also invalid.
    if (transitionMap == null) {
      throw new IllegalArgumentException(BaseResource.NULL_PARAMETER
      .format("transitionMap"));
    }

    // initialize transition map
    m_transitionMap = transitionMap;  
    
    // initialize owner
    m_owner = owner;

    // Create history list if minimum list capacity specified
    if (maxCapacity < MIN_LIST_SIZE) {
      // With fewer than 2 items the previous condition would never be kept, and
      // getPreviousConditionRecord and rollback would always fail.
      throw new IllegalArgumentException(
              "Minimum allowed size limited by " 
              + MIN_LIST_SIZE 
              + ", parameter value " 
              + maxCapacity 
              + " is invalid");
    }
    m_maxCapacity = maxCapacity;
    m_conditionHistory = new LinkedList();
    m_statisticMap = new HashMap();
  }
  
  /** 
   * Constructor.
   * 
   * @param owner
   *        object owner
   * @param condition
   *        current condition value
   * @param reason
   *        current condition setting reason.
   * @param transitionMap
   *        <code>TransitionMap</code> object that represents acceptable states transitions,
   *        must not be <code>null</code>; if it is empty, any transitions will be accepted.
   * @param maxCapacity
   *        max list capacity, must be <code>&gt;= MIN_LIST_SIZE</code>,
   *        if <code>DEFAULT_LIST_CAPACITY</code> should be used, this parameter
   *        can be skipped in the overloaded method
   */
  protected StatisticList(
          Object owner, 
          BasicEnum condition, 
          Object reason,  
          TransitionMap transitionMap,
          int maxCapacity) {
    // The history is empty here, so the condition must be a source node of a non-empty transition
    // map, or construction throws.
    this(owner, maxCapacity, transitionMap);
    setCondition(condition, reason);
  }

  /** 
   * Constructor.
   * 
   * @param owner
   *        object owner
   * @param condition
   *        current condition value
   * @param reason
   *        current condition setting reason.
   * @param transitionMap
   *        <code>TransitionMap</code> object that represents acceptable states transitions,
   *        must not be <code>null</code>; if it is empty, any transitions will be accepted.
   */
  protected StatisticList(
          Object owner, 
          BasicEnum condition, 
          Object reason,  
          TransitionMap transitionMap) {
    this(owner, DEFAULT_LIST_CAPACITY, transitionMap);
    setCondition(condition, reason);
  }

  /** 
   * Constructor.
   * 
   * @param owner
   *        object owner
   * @param condition
   *        current condition value
   * @param reason
   *        current condition setting reason.
   * @param maxCapacity
   *        max list capacity, must be <code>&gt;= MIN_LIST_SIZE</code>,
   *        if <code>DEFAULT_LIST_CAPACITY</code> should be used, this parameter
   *        can be skipped in the overloaded method
   */
  protected StatisticList(
          Object owner, 
          BasicEnum condition, 
          Object reason, 
          int maxCapacity) {
    // A fresh empty TransitionMap accepts any first condition and any transition.
    this(owner, maxCapacity, new TransitionMap());
    setCondition(condition, reason);
  }
  
  /** 
   * Constructor.
   * 
   * @param owner
   *        object owner
   * @param condition
   *        current condition value
   * @param reason
   *        current condition setting reason.
   */
  protected StatisticList(Object owner, BasicEnum condition, Object reason) {
    this(owner, DEFAULT_LIST_CAPACITY, new TransitionMap());
    setCondition(condition, reason);
  }
  
  /**
   * Constructor.
   * 
   * @param owner
   *        object owner
   * @param maxCapacity
   *        max list capacity, if <code>DEFAULT_LIST_CAPACITY</code>
   *        should be used must be passed 
   */
  protected StatisticList(Object owner, int maxCapacity) {
    this(owner, maxCapacity, new TransitionMap());
  }
  
  /**
   * Constructor.
   * 
   * @param owner
   *        object owner
   */
  protected StatisticList(Object owner) {
    this(owner, DEFAULT_LIST_CAPACITY, new TransitionMap());
  }
  
  /**
   * Copy constructor.
   * 
   * @param srcStatistic    statistic for copy
   * @param copyHistory     specified whether to copy condition history records
   */
  protected StatisticList(StatisticList srcStatistic, boolean copyHistory) {
    // The owner object is shared with the source. The transition map is rebuilt from the source's
    // getMap().
    this(srcStatistic.m_owner, srcStatistic.m_maxCapacity, 
            new TransitionMap(srcStatistic.m_transitionMap.getMap()));
    if (copyHistory) {
      // Statistic records are copied before the history, because the ConditionRecord copy
      // constructor finds them in this map. Copied records then point at the copies, not at the
      // source's records.
      synchronized (srcStatistic.m_statisticMap) {
        Iterator i = srcStatistic.m_statisticMap.entrySet().iterator();
        while (i.hasNext()) {
          Map.Entry entry = (Map.Entry)i.next();
          this.m_statisticMap.put(entry.getKey(), 
                  new StatisticRecord((StatisticRecord)entry.getValue()));
        }
      }
      // add appends, so the newest-first order of the source is kept. Without copyHistory the copy
      // has no current condition.
      ListIterator i = srcStatistic.m_conditionHistory.listIterator();
      while (i.hasNext()) {
        this.m_conditionHistory.add(
                new ConditionRecord(this.m_statisticMap, (ConditionRecord)i.next()));
      }
    }
  }

  
  /**
   * Return owner object.
   * 
   * @return owner object
   */
  public Object getOwner() {
    return m_owner;
  }
  
  /**
   * Specified owner for statistic list 
   * 
   * @param owner owner object
   */
  protected void setOwner(Object owner) {
    m_owner = owner;
  }
  
  /** 
   * Get direct access to items inside the condition.
   * 
   * @return condition list items 
   */
  protected List items() {
    // Returns the live history. Changes made through it bypass the capacity limit and the
    // statistics.
    return m_conditionHistory;
  }
  
  /**
   * Get statistic information.
   * 
   * @return statistic information 
   */
  protected Map getStatisticMap() {
    // Returns the live map. Lock it while iterating, as the rest of this class does.
    return m_statisticMap;
  }
  
  
  /** 
   * Get transition map.
   * 
   *  @return condition transition map
   */
  public TransitionMap getTransitionMap() {
    return m_transitionMap;
  }
  
  /** 
   * Get number of settings of the specified condition.
   * 
   *  @param condition condition value
   * 
   *  @return condition count
   */
  protected synchronized int getConditionCount(BasicEnum condition) {
    // The map lock matches the ConditionRecord constructor, which locks only the map and not this
    // list.
    synchronized (m_statisticMap) {
      StatisticRecord statisticRec = (StatisticRecord)m_statisticMap.get(condition);
      if (statisticRec != null) {
        return statisticRec.count();
      }
    }
    // A condition that was never set reports 0.
    return 0;
  }
  
  /** 
   * Get cumulative time of the specified condition.
   * 
   *  @param condition condition value
   * 
   *  @return total time of the condition is set
   */
  protected synchronized long getConditionCumulativeTime(BasicEnum condition) {
    synchronized (m_statisticMap) {
      StatisticRecord statisticRec = (StatisticRecord)m_statisticMap.get(condition);
      if (statisticRec != null) {
        return statisticRec.cumulativeTime();
      }
    }
    return 0;
  }
  
  /**
   * Get current condition record.
   * 
   * @return current condition record 
   */
  protected synchronized ConditionRecord getCurrentConditionRecord() {
    // The history is empty only until the first setCondition, for lists built with the owner-only
    // constructors or with an uncopied history.
    if (m_conditionHistory.isEmpty()) {
      throw new IllegalStateException(BaseResource.INVALID_STATE
              .format("null"));
    }
    // setCondition inserts at the front, so the first element is always the current condition.
    return (ConditionRecord)m_conditionHistory.getFirst();
  }
  
  /**
   * Get current condition.
   * 
   * @return current condition value 
   */
  protected synchronized BasicEnum getCurrentCondition() {
    return getCurrentConditionRecord().condition();
  }

  /**
   * Get previous condition record.
   * 
   * @return previous condition record
   */
  protected synchronized ConditionRecord getPreviousConditionRecord() {
    if (m_conditionHistory.isEmpty()) {
      throw new IllegalStateException(BaseResource.INVALID_STATE
              .format("null"));
    }
    
    // The second element is the previous condition. With a single item there is none, and null is
    // returned.
    if (m_conditionHistory.size() > 1) {
      // Skip the current item and get the previous one
      ListIterator i = m_conditionHistory.listIterator();
      i.next();
      return (ConditionRecord)i.next();
    }

    return null;
  }
  
  /**
   * Get previous condition.
   * 
   * @return <code>null</code> if previous condition absent,
   *         else previous condition value
   */
  protected synchronized BasicEnum getPreviousCondition() {
    ConditionRecord conditionRec = getPreviousConditionRecord();
    return conditionRec != null ? conditionRec.condition() : null;
  }
  
  /**
   * Get current condition reason.
   * 
   * @return current condition setting reason
   */
  protected synchronized Object getCurrentConditionReason() {
    return getCurrentConditionRecord().reason();
  }

  /**
   * Get current condition setting duration.
   * 
   * @return current condition setting duration
   */
  protected synchronized long getCurrentConditionDuration() {
    return getCurrentConditionRecord().duration();
  }
  
  
  /**
   * Confirm current condition and throw exception if it is not equal
   * to the specified one.
   *  
   * @param condition current condition expected
   */
  protected synchronized void confirmCurrentCondition(BasicEnum condition) {
    // Null not allowed
    if (condition == null) {
      throw new IllegalArgumentException(BaseResource.NULL_PARAMETER
              .format("condition"));
    }
    BasicEnum currentCondition = getCurrentCondition();
    // Conditions are compared by reference, not with equals.
    if (currentCondition != condition) {
      throw new IllegalStateException(
              BaseResource.INVALID_STATE.format(currentCondition.strValue()));
    }
  }
  
  /**
   * Set new condition.
   *  
   * @param condition   condition to set
   * @param reason      reason for settings condition
   * 
   * @return condition record associated with the specified condition
   */
  protected synchronized ConditionRecord setCondition(BasicEnum condition, 
          Object reason) {
    // Null not allowed
    if (condition == null) {
      throw new IllegalArgumentException(BaseResource.NULL_PARAMETER
              .format("condition"));
    }
    
    // If transition map present, then check current to new state 
    // transition is correct
    if (!m_transitionMap.isEmpty()) {
      // The first condition must be a source node of the map. Later ones must be valid transitions
      // from the current condition.
      if (!isEmpty()) {
        // Check current to new state transition is correct
        BasicEnum currentCondition = getCurrentCondition();
        if (!m_transitionMap.isValidTransition(currentCondition, condition)) {
          throw new IllegalStateException(
                  BaseResource.INVALID_TRANSITION.format(
                          new Object[] {currentCondition.strValue(), 
                                        condition.strValue()}));
        }
      } else {
        if (!m_transitionMap.isSourceNode(condition)) { 
          // This restriction will not apply if empty nodes will be added to
          // the start and end of the transition map
          throw new IllegalStateException(BaseResource.INVALID_TRANSITION
                  .format(new Object[] { "null", 
                                         condition.strValue() }));
        }
      }
    }

    // get previous condition record to save duration before setting new condition
    ConditionRecord previousRec = null;
    if (!m_conditionHistory.isEmpty()) {
      previousRec = (ConditionRecord)m_conditionHistory.getFirst();
    }
    
    // save previous condition duration, if exist
    if (previousRec != null) {
      // The previous record is saved before the new one is created. If both are the same
      // condition, save clears the active flag first and incCount sets it again. In the reverse
      // order the new setting would end up inactive and its running time would be missed.
      previousRec.save(System.currentTimeMillis()); 
    }
    
    // create new condition record starting now with no saved duration
    ConditionRecord conditionRec = createConditionRecord(condition, reason);

    // Add at the front, so history starts from current state
    m_conditionHistory.addFirst(conditionRec);
    
    // Remove oldest if exceed capacity
    if (m_conditionHistory.size() > m_maxCapacity) {
      // Trimming drops only history. The statistics in m_statisticMap are kept.
      m_conditionHistory.removeLast();
    }
    
    // return condition record associated with the specified condition
    return conditionRec;
  }

  /**
   * Rollback to previous condition. If current condition is not the first (condition
   * history contains at least 2 items), then
   * this method just put previous condition to make its current.
   * In this case, if rolled condition was set for some sort of counters they
   * must be rolled backed by custom code.
   * If there is no previous condition, <code>IllegalStateException</code>
   * is thrown.
   *  
   * @param reason reason for condition rollback (used only in case of previous condition rollback)
   */
  protected synchronized void rollbackToPreviousCondition(Object reason) {
    // Rollback records the previous condition as a new setting. It is checked against the
    // transition map, counted again and pushed to the front. Example: history [B, A] becomes [A,
    // B, A].
    BasicEnum prevCondition = getPreviousCondition();
    if (prevCondition != null) {
      setCondition(prevCondition, reason);
    } else {
      throw new IllegalStateException(BaseResource.INVALID_STATE.
              format("null"));
    }
  }
  

  /**
   * Checks whether specified condition is valid transition from the current
   * state.
   * 
   * @param condition condition to set
   * 
   * @return <code>false</code> if current condition not acceptable as
   *         a source condition on the transition map, that is no valid transition.
   *         If no current or previous condition set yet, i.e. if calling object first
   *         time, then condition acceptable to chose only if it <code>true</code> if it is 
   *         one of the source conditions on the transition map.
   *         If transition map is not set, then <code>true</code> will be always returned.
   */
  protected synchronized boolean isValidTransition(BasicEnum condition) {
    
    // Null not allowed
    if (condition == null) {
      throw new IllegalArgumentException(BaseResource.NULL_PARAMETER
              .format("condition"));
    }
    
    // Same rules as setCondition, but this returns false instead of throwing.
    if (!m_transitionMap.isEmpty()) {
      // transition map present, so check correct transition exist  
      if (!isEmpty()) {
        BasicEnum currentCondition = getCurrentCondition(); 
        if (!m_transitionMap.isValidTransition(currentCondition, condition)) {
          return false;
        }
      } else {
        if (!m_transitionMap.isSourceNode(condition)) { 
          // This restriction will not apply if empty nodes will be 
          // added to the start and end of the transition map
          return false;
        }
      }
    }
    return true;
  }
  
  
  /**
   * Check consist or not any condition items.
   * 
   * @return <code>true</code> if condition list is empty, that is the condition
   *         is not specified yet
   */
  public synchronized boolean isEmpty() {
    return m_conditionHistory.isEmpty();
  }

  /**
   * Get human-readable current condition representation.
   */
  @Override
  public synchronized String toString() {
    if (!isEmpty()) {
      return getCurrentCondition().strValue();
    }
    // The literal text "null" is returned before any condition has been set.
    return "null";
  }


  /**
   * Get human-readable statistic items representation.
   * 
   * @return human-readable statistic items representation
   */
  public synchronized String toDebugString() {
    StringBuffer strbufResult = new StringBuffer();
    strbufResult.append("{");
    
    // Get all history items in string buffer
    ListIterator i = m_conditionHistory.listIterator();
    while (i.hasNext()) {
      ConditionRecord conditionRec = (ConditionRecord)i.next();
      strbufResult.append("[");
      
      strbufResult.append("condition=")
          .append(conditionRec.condition().strValue()).append(",");
      strbufResult.append("time=")
          .append(new Date(conditionRec.time()).toString()).append(",");
      strbufResult.append("reason=").append(conditionRec.reason());
      strbufResult.append("]");
      
      if (i.hasNext()) {
        strbufResult.append(", ");
      }
    }
    strbufResult.append("}");
    return strbufResult.toString();
  }
  
}
