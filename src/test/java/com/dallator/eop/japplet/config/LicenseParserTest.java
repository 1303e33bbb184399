package com.dallator.eop.japplet.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.dallator.eop.editor.util.LangBase;

import org.junit.jupiter.api.Test;

class LicenseParserTest {

    /** A seat activation reply hands back its code and the activation key rebuilt for the licence file. */
    @Test
    void newSeatReplyGivesTheRebuiltKey() throws Exception {
        String reply = "<reply><messagecode>NEWSEATACT</messagecode>"
            + "<activationkey><serial>S-1</serial></activationkey></reply>";
        assertArrayEquals(new String[] {"NEWSEATACT", "<activationkey>\n  <serial>S-1</serial>\n</activationkey>\n"},
            new LicenseParser().parseMessages(reply, new LangBase("")));
    }

    /** A refusal that comes before the key gives its message, and the key is not handed on. */
    @Test
    void refusalGivesItsMessageAndNoKey() throws Exception {
        String reply = "<reply><messagecode>NOMORESEATS</messagecode>"
            + "<activationkey><serial>S-1</serial></activationkey></reply>";
        assertArrayEquals(new String[] {"NOMORESEATS", "ERROR_SEAT_MSG\nNOMORESEATS_MSG"},
            new LicenseParser().parseMessages(reply, new LangBase("")));
    }
}
