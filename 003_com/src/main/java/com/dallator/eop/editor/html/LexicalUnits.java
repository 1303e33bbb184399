package com.dallator.eop.editor.html;

import org.w3c.css.sac.LexicalUnit;

/**
 * The text of one CSS value unit. Flute's LexicalUnit.toString() prints the unit together with
 * the rest of its chain, an identifier as "attr(name)" and a colour as "color(r , g , b)"; the
 * value serializers join the units one by one, so they take each unit's own text from here.
 */
public class LexicalUnits {

    public static String text(LexicalUnit unit) {
        switch (unit.getLexicalUnitType()) {
            case LexicalUnit.SAC_IDENT:
                return unit.getStringValue();
            case LexicalUnit.SAC_ATTR:
                return "attr(" + unit.getStringValue() + ")";
            case LexicalUnit.SAC_RGBCOLOR:
            case LexicalUnit.SAC_FUNCTION:
                StringBuffer text = new StringBuffer(unit.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR
                        ? "rgb" : unit.getFunctionName()).append('(');
                for (LexicalUnit parameter = unit.getParameters(); parameter != null;
                        parameter = parameter.getNextLexicalUnit())
                    text.append(text(parameter)).append(parameter.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA ? " " : "");
                return text.append(')').toString();
            default:
                String all = unit.toString();
                String rest = unit.getNextLexicalUnit() == null ? "" : unit.getNextLexicalUnit().toString();
                return all.endsWith(rest) ? all.substring(0, all.length() - rest.length()).trim() : all;
        }
    }
}
