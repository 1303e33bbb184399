/*
 * Defines integer identifiers for the editor's toolbar buttons and combo boxes, numbered
 * consecutively from 0 to 54 with no gaps or repeats, so each value can act as a distinct key or
 * index for one control.
 */
package com.dallator.eop.bean;

 public class ComponentID
{

    /**
     * Identifiers 0 to 8 cover document and clipboard buttons: new, load, save, cut, copy, paste,
     * undo, redo and find.
     */
    public static final int BTN_NEW =0;
    public static final int BTN_LOAD =1;
    public static final int BTN_SAVE =2;
    public static final int BTN_CUT =3;
    public static final int BTN_COPY =4;
    public static final int BTN_PASTE =5;
    public static final int BTN_UNDO =6;
    public static final int BTN_REDO =7;
    public static final int BTN_FIND =8;
    /**
     * The four combo boxes take 9 to 12; every other identifier here belongs to a button.
     */
    public static final int CMB_PARAGRAPHSTYLE =9;
    public static final int CMB_FONT =10;
    public static final int CMB_FONTSIZE =11;
    public static final int CMB_STYLESHEET =12;

    /**
     * Character formatting, colour and alignment buttons run from 13 to 21.
     */
    public static final int BTN_BOLD =13;
    public static final int BTN_ITALIC =14;
    public static final int BTN_UNDERLINE =15;
    public static final int BTN_SUBSCRIPT =16;
    public static final int BTN_SUPERSCRIPT =17;
    public static final int BTN_COLOR =18;
    public static final int BTN_ALIGNLEFT =19;
    public static final int BTN_ALIGNCENTER=20;
    public static final int BTN_ALIGNRIGHT=21;

    /**
     * Table insertion and editing buttons take 22 to 27.
     */
    public static final int BTN_INSERTTABLEDIALOG=22;
    public static final int BTN_INSERTTABLE=23;
    public static final int BTN_INSERTTABLEWIZARD=24;
    public static final int BTN_INSERTROW=25;
    public static final int BTN_INSERTCOLUMN=26;
    public static final int BTN_INSERTCUSTOMTAG=27;

    /**
     * List style and indent buttons use 28 to 37.
     */
    public static final int BTN_UNORDEREDLIST =28;
    public static final int BTN_ORDEREDLIST =29;
    public static final int BTN_LOWERALPHAORDEREDLIST=30;
    public static final int BTN_UPPERALPHAORDEREDLIST=31;
    public static final int BTN_NUMERICORDEREDLIST=32;
    public static final int BTN_SQUAREUNORDEREDLIST=33;
    public static final int BTN_DISCUNORDEREDLIST=34;
    public static final int BTN_CIRCLEUNORDEREDLIST=35;
    public static final int BTN_INCINDENT=36;
    public static final int BTN_DECINDENT=37;

    /**
     * Insert, tool and information buttons fill 38 to 53.
     */
    public static final int BTN_LINK =38;
    public static final int BTN_BOOKMARK =39;
    public static final int BTN_IMAGE =40;
    public static final int BTN_INSERTHTML =41;
    public static final int BTN_INSERTSPAN =42;
    public static final int BTN_INSERTTEXT =43;
    public static final int BTN_HR =44;
    public static final int BTN_SPECIALCHARACTER =45;
    public static final int BTN_SHOWNALLCHAR =46;
    public static final int BTN_PROPERTIESDIALOG=47;
    public static final int BTN_SPELLCHECK =48;
    public static final int BTN_CLEAN =49;
    public static final int BTN_STANDALONE =50;
    public static final int BTN_HELP =51;
    public static final int BTN_DOCSTAT =52;
    public static final int BTN_INFO =53;

    /**
     * Select-all takes 54, the highest value in use, so an array indexed by these identifiers
     * needs 55 slots.
     */
    public static final int BTN_SELECTALL =54;

}
