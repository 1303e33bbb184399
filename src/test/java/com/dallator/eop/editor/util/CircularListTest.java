package com.dallator.eop.editor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * CircularList is the gap-buffer store behind the document's character list: typing inserts
 * repeatedly at one index, backspace removes just before it, and the list grows past its
 * capacity. It must keep the same order as a plain list through all of that.
 */
class CircularListTest {

  @Test
  void editsKeepTheOrderOfAPlainList() {
    CircularList store = new CircularList(4);
    List expected = new ArrayList();
    Random random = new Random(7);
    int caret = 0;
    for (int step = 0; step < 2000; step++) {
      int op = random.nextInt(10);
      if (op < 5 || expected.isEmpty()) {
        // typing at the caret
        Integer value = Integer.valueOf(step);
        store.add(caret, value);
        expected.add(caret, value);
        caret++;
      } else if (op < 7 && caret > 0) {
        // backspace
        caret--;
        assertEquals(expected.remove(caret), store.remove(caret));
      } else if (op < 8) {
        // delete at a random position
        int at = random.nextInt(expected.size());
        assertEquals(expected.remove(at), store.remove(at));
        if (caret > at) {
          caret--;
        }
      } else {
        // caret moved
        caret = random.nextInt(expected.size() + 1);
      }
      assertEquals(expected.size(), store.size());
    }
    for (int i = 0; i < expected.size(); i++) {
      assertEquals(expected.get(i), store.get(i));
      assertEquals(i, store.indexOf(expected.get(i)));
    }
  }
}
