/*
 * Checks that ConfigInstaller.installFromFile answers 1 when handed a licence file that exists but
 * holds nothing.
 */
package com.lorsatia.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigInstallerTest {

    @Test
    void refusesToInstallALicenceItCannotValidate(@TempDir File dir) throws IOException {
        File licence = new File(dir, "licence.lic");
        // createNewFile leaves the licence at zero bytes, so there is no content to validate.
        licence.createNewFile();
        assertEquals(1, new ConfigInstaller().installFromFile(licence.getPath()));
    }
}
