/*
 * Swing action that disposes the ReviewDialog it was built with; ReviewDialog binds it to the
 * Escape key.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DisposeAction
    extends AbstractAction
{


	DisposeAction(ReviewDialog dialog)
	{
        owner = dialog;
	}
	

	 
    @Override
	public void actionPerformed(ActionEvent e)
	{
        owner.dispose();
	}


    private final ReviewDialog owner;
    
}
