package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.editor.util.LangBase;

/**
 * The bundled locales: the applet builds its bean with the page's LOCALE, and the bean loads
 * locale/locale_&lt;code&gt;.xml for each of the four codes it bundles (en_US, de_DE, es_ES, fr_FR). Each
 * holds every key of locale_en_US.xml, so menus, dialogs and the unlicensed notice show no string id.
 */
class BundledLocalesTest {

    @Test
    void everyBundledLocaleHoldsEveryKeyOfTheEnglishOne() throws Exception {
        NodeList english = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(EditorBean.class.getResourceAsStream("locale/locale_en_US.xml")).getElementsByTagName("string");
        Map<String, List<String>> missing = new TreeMap<>();
        for (String code : List.of("en_US", "de_DE", "es_ES", "fr_FR")) {
            LangBase language = new EditorBean2(null, code, null, null, null).getLangBase();
            for (int i = 0; i < english.getLength(); i++) {
                String key = ((Element) english.item(i)).getAttribute("id");
                if (language == null || !language.contains(key)) {
                    missing.computeIfAbsent(code, c -> new ArrayList<>()).add(key);
                }
            }
        }
        missing.replaceAll((code, keys) -> keys.size() > 5 ? List.of(keys.size() + " keys, " + keys.subList(0, 5) + " ...") : keys);
        assertTrue(missing.isEmpty(), "keys missing: " + missing);
    }
}
