/*
 * Checks that loadAndValidate, on a manager built from a fresh ProductInfo, throws ConfigFailure
 * without a licence.
 */
package com.lorsatia.codec;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenceManagerTest {

    @Test
    void refusesWithoutALicence() {
        LicenceManager manager = new LicenceManager(new ProductInfo());
        assertThrows(ConfigFailure.class, manager::loadAndValidate);
    }
}
