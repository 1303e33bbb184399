package com.dallator.eop.bean;

import java.util.EventObject;

/**
 * A subclass of EventObject that carries
 * a start and an end position
 *
 */
public class RangeEvent extends EventObject {

	/**
	 * Start position
	 */
	protected int start;

	/**
	 * End position
	 */
	protected int end;


	/**
	 * Constructor
	 *
	 * @param source    The event source
	 * @param start     The start position
	 * @param end       The end position
	 */
	public RangeEvent(Object source, int start, int end) {
		super(source);

		// No order between start and end is enforced. Both are stored as passed, so callers must
		// not assume start is less than or equal to end.
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Gets the end position
	 *
	 * @return The end position
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * Gets the start position
	 *
	 * @return The start position
	 */
	public int getStart() {
		return start;
	}


}
