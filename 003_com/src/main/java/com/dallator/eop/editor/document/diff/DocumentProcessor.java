/*
 * Contract for a step that processes a DOM document given an XML output encoding.
 */
package com.dallator.eop.editor.document.diff;

import org.w3c.dom.Document;

public interface DocumentProcessor {

	void apply(Document document, String xmlOutputEncoding);

}
