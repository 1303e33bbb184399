/*
 * Declares a contract for reporting an action's display name and enabled state.
 */
package com.dallator.eop.japplet.actions;

public interface ActionDescriptor {

  public String getDisplayName();

  public boolean isEnabled2();
}
