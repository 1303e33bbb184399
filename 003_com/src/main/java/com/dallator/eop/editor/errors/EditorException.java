/*
 * Checked exception that carries only a message string for editor failures.
 */
package com.dallator.eop.editor.errors;

public class EditorException extends Exception {

  public EditorException(String msg) {
    super(msg);
  }

}
