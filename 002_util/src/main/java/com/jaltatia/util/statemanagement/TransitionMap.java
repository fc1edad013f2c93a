package com.jaltatia.util.statemanagement;

import com.jaltatia.util.resource.BaseResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility Class for handling a map of transitions with no regular structure!
 * Basically, its just a wrapper around a map of lists.
 */
public class TransitionMap
{

    /**
     * Valid states indexed by the state,
     * each containing a list of next valid states
     */
    private final Map _transitionMap;


    /**
     * Basic Constructor...
     * Initializes the internal states graph as an empty graph
     */
    public TransitionMap()
    {
        _transitionMap = new HashMap();
    }


    /**
     * Constructor
     * Initializes the internal states graph and puts all elements of the
     * map transitionMap into it.
     */
    public TransitionMap( final Map transitionMap )
    {
        // Takes a copy of the map's entries; the target lists themselves are not copied.
        this();
        if ( transitionMap == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER.format( "transitionMap" ) );
        }
        putAll( transitionMap );
    }


    /**
     * Returns the Transition Map
     * @return the internal transition map
     */
    public Map getMap()
    {
        // The live internal map, not a copy; changes to it change the graph.
        return _transitionMap;
    }


    /**
     * Returns the List of states to which there are transitions from state source.
     * @param source  the former state
     * @return the List of states to which there are transitions
     */
    public List get( final Object source )
    {
        // Null when source is not a key.
        return ( List ) _transitionMap.get( source );
    }


    /**
     * Puts a new state into the state graph.
     * The parameter transitions should contain all
     * the states, that can be accessed from the state source.
     * If it is null, then it means, that there isn't any transition from this state.
     * If the state source already exists, it will be replaced.
     * @param source the former state
     * @param transitions the states reachable from source
     */
    public void put( Object source, List transitions )
    {
        if ( source == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER.format( "source" ) );
        }

        // A null list becomes an empty one: the state is still a valid source but has no exits,
        // e.g. put(S, null) makes isSourceNode(S) true and isValidTransition(S, x) false for every
        // x.
        if ( transitions != null ) {
            _transitionMap.put( source, transitions );
        }
        else {
            _transitionMap.put( source, new ArrayList() );
        }
    }


    /**
     * Puts all elements of transitionMap in the transition graph;
     * entries with a null key are skipped
     * @param transitionMap source states mapped to lists of target states
     */
    public void putAll( Map transitionMap )
    {
        if ( transitionMap == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER.format( "transitionMap" ) );
        }

        final Iterator i = transitionMap.entrySet().iterator();
        while ( i.hasNext() ) {
            // this will be a single transition [source state]->[list of targets]
            Map.Entry e = ( Map.Entry ) i.next();
            // Null keys are dropped silently, unlike put, which throws on them.
            if ( e.getKey() != null ) {
                put( e.getKey(), ( List ) e.getValue() );
            }
        }
    }


    /**
     * Enables a caller to retrieve a set of the 'all the keys present in the map'
     * @return the key set
     */
    public Set keySet()
    {
        return _transitionMap.keySet();
    }


    /**
     * removes an item from the map, based on its key
     * @param source the former state
     * @return List transistions that emanate from the source
     */
    public List remove( Object source )
    {
        return ( List ) _transitionMap.remove( source );
    }


    /**
     * Removes all items from the map, resulting in an empty one...
     */
    public void clear()
    {
        _transitionMap.clear();
    }


    /** Is the transition map empty?
     * @return true on empty
     */

    public boolean isEmpty()
    {
        return _transitionMap.isEmpty();
    }


    /**
     * Returns the size of a transition map
     * @return the size of a transition map
     */
    public int size()
    {
        return _transitionMap.size();
    }


    /**
     * Would this be legal?
     * @param source   from state
     * @param dest    to state
     * @return true iff it IS a valid transition on the state graph
     *
     */
    public boolean isValidTransition( Object source, Object dest )
    {
        // Uses the list's contains, so targets match by equals, not reference.
        final List transitions = get( source );
        if ( transitions != null ) {
            if ( transitions.contains( dest ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Could we be in this state? I mean, is it a source node?
     * @param source the state we could be in
     * @return true iff it IS a valid state on the graph
     */
    public boolean isSourceNode( Object source )
    {
        // True also for a state with an empty list, so a state can be valid yet have no exits.
        return _transitionMap.containsKey( source );
    }


    /**
     * Returns a string representation of the transition map
     * @return a string representation of the transition map
     */
    public String toString()
    {
        final StringBuffer strbufResult = new StringBuffer();
        strbufResult.append( "{" );
        final Iterator i = _transitionMap.entrySet().iterator();
        while ( i.hasNext() ) {
            Map.Entry e = ( Map.Entry ) i.next();
            Object key = e.getKey();
            strbufResult.append( key.toString() ).append( "->" );
            strbufResult.append( "{" );
            List targets = ( List ) e.getValue();
            // Every value is a list, since put replaces null with an empty one; toString is used
            // on each state, so a null target in a list fails here.
            Iterator iteratorTargets = targets.iterator();
            while ( iteratorTargets.hasNext() ) {
                strbufResult.append( iteratorTargets.next().toString() );
                if ( iteratorTargets.hasNext() ) {
                    strbufResult.append( "," );
                }
            }
            strbufResult.append( "}" );

            if ( i.hasNext() ) {
                strbufResult.append( ", " );
            }
        }
        strbufResult.append( "}" );
        return strbufResult.toString();
    }
}
