/*
 * Window listener that disposes its ReviewDialog when the user closes the window from its title
 * bar.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter
    extends WindowAdapter
{


	WindowCloseAdapter(ReviewDialog dialog)
	{
        owner = dialog;
	}

	 
    @Override
	public void windowClosing(WindowEvent e)
	{
        owner.dispose();
	}


    private final ReviewDialog owner;

}
