/*
 * Runtime exception carrying a BasicEnum code, with two shared instances for the generic and
 * thread-reentry cases; StateMachine throws the reentry one from performChecks. Equality compares
 * codes by identity, so any exception built by the public constructors equals genericException.
 */
package com.jaltatia.util.statemanagement;

import com.jaltatia.util.BasicEnum;

public class StateMachineException
    extends RuntimeException
{



    private static final BasicEnum GENERIC_EXCEPTION = new BasicEnum( 100, "generic exception" );
    private static final BasicEnum ILLEGAL_THREAD_ENTRY = new BasicEnum( 102,
        "thread already in state machine" );


    private BasicEnum _exceptionCode = GENERIC_EXCEPTION;


    public static final StateMachineException genericException = new StateMachineException(
        GENERIC_EXCEPTION );

    /**
     * A shared instance that is thrown repeatedly, so its stack trace is the one captured at class
     * initialization, not at the throw site.
     */
    public static final StateMachineException illegalThreadEntryException = new StateMachineException(
        ILLEGAL_THREAD_ENTRY );


    private StateMachineException( BasicEnum exceptionCode )
    {
        super( exceptionCode.strValue() );
        _exceptionCode = exceptionCode;
    }


    /**
     * Creates a generic exception
     */
    public StateMachineException()
    {
        _exceptionCode = GENERIC_EXCEPTION;
    }


    /**
     * Creates an exception with a text message
     * @param exceptionText
     */
    public StateMachineException( String exceptionText )
    {
        super( exceptionText );
        _exceptionCode = GENERIC_EXCEPTION;
    }


    public BasicEnum getExceptionCode()
    {
        return _exceptionCode;
    }


    /**
     * Compares codes by reference; hashCode uses the identity hash of that same code, so equal
     * exceptions hash alike.
     */
    public boolean equals( Object obj )
    {
        if ( !( obj instanceof StateMachineException ) ) {
            return false;
        }
        StateMachineException e = ( StateMachineException ) obj;
        return e._exceptionCode == _exceptionCode;
    }


    public int hashCode()
    {
        return System.identityHashCode( _exceptionCode );
    }

}
