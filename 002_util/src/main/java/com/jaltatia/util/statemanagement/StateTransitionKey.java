package com.jaltatia.util.statemanagement;

import com.jaltatia.util.BasicEnum;
import com.jaltatia.util.resource.BaseResource;

/**
 * Used as a key to hold the trigger and its associated state
 */
public class StateTransitionKey
{

    protected BasicEnum m_trigger;
    protected BasicEnum m_state;


    /**
     * Basic Constructor
     *
     *
     * It is constructed by providing two non-null immutable objects
     * The two objects must not be equal
     *
     * @param trigger  the trigger
     * @param state    the state
     * @throws IllegalArgumentException  - if trigger and state are equal
     * @throws NullPointerException  - if trigger or state are null
     */
    public StateTransitionKey( BasicEnum trigger, BasicEnum state )
    {
        if ( ( trigger == null ) || ( state == null ) ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER
                .format( "trigger or state or both are null" ) );
        }
        // A trigger equal to its state is refused.
        if ( trigger.equals( state ) ) {
            throw new IllegalArgumentException( "trigger and state and equal" );
        }
        m_trigger = trigger;
        m_state = state;
    }


    /**
     * Object comparison
     *
     * @param other
     * @return true if both are equal
     */
    public boolean equals( Object other )
    {
        if ( !( other instanceof StateTransitionKey ) ) {
            return false;
        }
        StateTransitionKey key = ( StateTransitionKey ) other;
        return m_trigger.equals( key.getTrigger() ) && m_state.equals( key.getState() );
    }


    /**
     * Return the hashcode of the concatenation of the two enums
     *
     * @return hash code of concatenation of the two enums
     */
    public int hashCode()
    {
        // The strings are joined without a separator, so different pairs can share a hash; equals
        // still tells them apart.
        return ( m_trigger.toString() + m_state.toString() ).hashCode();
    }


    public BasicEnum getTrigger()
    {
        return m_trigger;
    }


    public BasicEnum getState()
    {
        return m_state;
    }


    /**
     * Returns a string representation of the trigger and state
     * @return  a string representation of the trigger and state
     */
    public String toString()
    {
        return "Trigger{" + m_trigger.intValue() + "," + m_trigger.strValue() + "};State{"
            + m_state.intValue() + "," + m_state.strValue() + "}";
    }
}
