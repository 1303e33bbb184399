package com.dallator.eop.bean.for_.popup;

import java.awt.event.MouseEvent;

/**
 * This class describes a spinner listener interface with two handlers
 * for incrementing and decrementing of the spinner values. The
 * {@link com.dallator.eop.bean.for_.popup.SpinnerButtons} uses
 * this interface.
 *
 */
public interface SpinnerListener {

	/**
	 * Method called whenever the spinner value is to be increased.
	 * 
	 * @param evt Any Mouse event that might have occurred during this
	 * event (i.e. the activation of the integrated spinner buttons).
	 */
	public void onIncrement(MouseEvent evt);


	/**
	 * Method called whenever the spinner value is to be decreased.
	 * 
	 * @param evt Any Mouse event that might have occurred during this
	 * event (i.e. the activation of the integrated spinner buttons).
	 */
	public void onDecrement(MouseEvent evt);
}
