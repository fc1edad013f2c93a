/*
 * A Destination that marks a publish and subscribe endpoint.
 */
package com.jaltatia.util.messaging;

public interface Topic
    extends Destination
{
}
