/*
 * Exercises the Base64 codec three ways: the text main prints for one argument, a round trip
 * through encodeWithLineBreaks and decode, and decode refusing malformed input.
 */
package com.lorsatia.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Base64Test {

    @Test
    void mainPrintsTheEncodingOfItsArgument() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output goes to the buffer through an autoflushing stream, and the finally block restores
        // the console even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            Base64.main(new String[] {"hello"});
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("aGVsbG8="), buffer.toString());
    }

    @Test
    void decodeUndoesEncodeForEveryPadding() {
        // Lengths 3, 4 and 5 leave 0, 1 and 2 bytes past a full 3-byte group, so their encodings
        // end in no, two and one padding character.
        for (String text : new String[] {"abc", "abcd", "abcde"}) {
            assertArrayEquals(text.getBytes(), Base64.decode(Base64.encodeWithLineBreaks(text.getBytes(), 4)));
        }
    }

    @Test
    void decodeRejectsInvalidInput() {
        // "abc" is not a multiple of four characters; "a*c=" has the right length but '*' is
        // outside the alphabet.
        assertThrows(IllegalArgumentException.class, () -> Base64.decode("abc".getBytes()));
        assertThrows(IllegalArgumentException.class, () -> Base64.decode("a*c=".getBytes()));
    }
}
