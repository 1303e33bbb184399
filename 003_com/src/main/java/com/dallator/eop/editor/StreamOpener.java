package com.dallator.eop.editor;

import java.util.Hashtable;

/**
 * Holds the options an editor instance hands on when it opens its streams. EditorSettings makes
 * one at construction and closes it on dispose; the controller's setDocumentOption sets entries.
 */
public class StreamOpener {

	private Hashtable options = new Hashtable();

	/**
	 * Sets an option; a null value removes it.
	 */
	public synchronized void setOption( String name, String value ){
		if( value == null ) options.remove( name );
		else options.put( name, value );
	}

	public synchronized void close(){
		options.clear();
	}
}
