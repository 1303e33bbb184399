package com.dallator.diff.strategy;

import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs and entity files that the compared documents name to the copies bundled
 * in the strategy's dtd/ folder; anything else is left to the parser.
 */
public class DiffEntityResolver implements EntityResolver {

	public InputSource resolveEntity(String publicId, String systemId) {
		if (systemId == null) {
			return null;
		}
		String name = systemId.substring(systemId.lastIndexOf('/') + 1);
		URL bundled = DiffEntityResolver.class.getResource("dtd/" + name);
		if (name.length() == 0 || bundled == null) {
			return null;
		}
		InputSource source = new InputSource(bundled.toString());
		source.setPublicId(publicId);
		return source;
	}
}
