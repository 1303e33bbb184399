/*
 * Focus policy for the bookmark edit dialog that keeps layout-based traversal but returns the
 * owner's name field as the default component, so typing starts there.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

class EditDialogFocusPolicy
    extends LayoutFocusTraversalPolicy
{


	EditDialogFocusPolicy(BookmarkEditor.EditDialog dialog)
	{
        this.dialog = dialog;
	}
	
	 
    @Override
    public Component getDefaultComponent(Container c)
	{
        return dialog.owner.nameField;
	}


    private final BookmarkEditor.EditDialog dialog;
    
}
