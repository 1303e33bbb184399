package com.dallator.eop.bean;

import java.util.EventObject;

/**
 * <p><b>
 * Event to indicate a state change.
 * </b></p>
 */
public class StateEvent extends EventObject
{
/**
 * Creates a state event.
 * @param instance the source of the event
 */
public StateEvent(Object instance)
{
  // EventObject throws IllegalArgumentException when instance is null.
  super(instance);
}
}
