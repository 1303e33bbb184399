package com.dallator.eop.editor.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.Parser;

/** A value of several units is joined unit by unit, as the style sheet handlers do, and comes out once. */
class LexicalUnitsTest {

    private static Map<String, String> parse(String css) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        Parser parser = new Parser();
        parser.setDocumentHandler((DocumentHandler) Proxy.newProxyInstance(DocumentHandler.class.getClassLoader(),
                new Class[] {DocumentHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("property")) {
                        StringBuilder text = new StringBuilder();
                        for (LexicalUnit unit = (LexicalUnit) args[1]; unit != null; unit = unit.getNextLexicalUnit())
                            text.append(LexicalUnits.text(unit)).append(' ');
                        values.put((String) args[0], text.toString().trim());
                    }
                    return null;
                }));
        parser.parseStyleSheet(new InputSource(new StringReader(css)));
        return values;
    }

    @Test
    void aMultiUnitValueComesOutOnce() throws Exception {
        Map<String, String> values = parse("p { margin: 1px 2em auto; border: 1px solid #ff0000; background: url(a.png) no-repeat }");
        assertEquals("1px 2em auto", values.get("margin"));
        assertEquals("1px solid rgb(255, 0, 0)", values.get("border"));
        assertEquals("uri(a.png) no-repeat", values.get("background"));
    }
}
