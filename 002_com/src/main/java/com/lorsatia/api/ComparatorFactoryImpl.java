package com.lorsatia.api;

import com.lorsatia.codec.LicenceManager;
import com.lorsatia.codec.ProductInfo;

/**
 * Creates the engine's comparators, and holds the licence manager that every comparison
 * asks for its licence.
 */
public class ComparatorFactoryImpl {
	private static LicenceManager licenceManager;

	public static synchronized LicenceManager getLicenceManager() {
		if (licenceManager == null) {
			licenceManager = new LicenceManager(new ProductInfo());
		}
		return licenceManager;
	}

	/**
	 * Creates a reader that compares its two sources and reports the delta to its content
	 * handler.
	 */
	public static DualXmlReader newDualXmlReader() {
		return new ComparingXmlReader(new ComparisonEngine());
	}
}
