package com.jaltatia.util.statemanagement;

import com.jaltatia.util.BasicEnum;
import com.jaltatia.util.resource.BaseResource;

import java.util.List;

/**
 * Immutable class that represents a state transition
 */
public class StateTransition
{

    /**
     * Defines a class that is executed on a state transition
     */
    public interface ActionHandler
    {

        public void action( Object obj, List arg )
            throws Exception;
    }


    private BasicEnum _state;
    private ActionHandler _handler;


    public StateTransition( BasicEnum state, ActionHandler handler )
    {
        // Both are required, so _handler is never null afterwards.
        if ( ( state == null ) || ( handler == null ) ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER
                .format( "trigger or state or both are null" ) );
        }
        _state = state;
        _handler = handler;
    }


    public StateTransition( StateTransition elem )
    {
        // Throws NullPointerException if elem is null.
        this( elem.getState(), elem.getHandler() );
    }


    public BasicEnum getState()
    {
        return _state;
    }


    public ActionHandler getHandler()
    {
        return _handler;
    }


    /**
     * Executes the handler associated with the transition, then returns the state associated
     * with the transition.
     * @param obj
     * @param args
     *
     * @return BasicEnum state associated with the transition
     * @throws Exception
     */
    public BasicEnum handle( Object obj, List args )
        throws Exception
    {
        if ( _handler != null ) {
            _handler.action( obj, args );
        }
        // The new state is returned only if the action completes; if it throws, the caller sees
        // the exception and no state.
        return _state;
    }

}
