/*
 * Carries a string type code alongside the event source, and names the type codes as string
 * constants. The constructor accepts any string, including null or a value outside these
 * constants, and getType returns it unchanged; EventObject rejects a null source with an
 * IllegalArgumentException.
 */
package com.dallator.eop.editor;

import java.util.EventObject;

public class EditorEvent extends EventObject {

    /**
     * Set only by the constructor, so an event's type never changes after creation.
     */
    private String type;

    /**
     * Each code is the name written in upper case with an "ON" prefix, so codes compare by string
     * equality and two events with the same code are indistinguishable by type.
     */
    public final static String SET_TEMPLATE = "ONSETTEMPLATE";

    public final static String REJECT_INSERTION_FINISHED = "ONREJECTINSERTIONFINISHED";

    public final static String ACCEPT_DELETION_FINISHED = "ONACCEPTDELETIONFINISHED";

    public final static String REJECT_DELETION_FINISHED = "ONREJECTDELETIONFINISHED";

    public final static String ACCEPT_FORMAT_FINISHED = "ONACCEPTFORMATFINISHED";

    public final static String REJECT_FORMAT_FINISHED = "ONREJECTFORMATFINISHED";

    public final static String ACCEPT_ALL_FINISHED = "ONACCEPTALLFINISHED";

    public final static String REJECT_ALL_FINISHED = "ONREJECTALLFINISHED";

    public final static String DIFF_FINISHED = "ONDIFFFINISHED";

    public final static String TRACK_CHANGES = "ONTRACKCHANGES";

    public final static String DATA_POSTED_ERROR = "ONDATAPOSTEDERROR";

    public final static String EDITOR_FOCUSED = "ONEDITORFOCUSED";

    public final static String EDITOR_LOADED = "ONEDITORLOADED";

    public final static String DATA_LOADED = "ONDATALOADED";

    public final static String DATA_POSTED = "ONDATAPOSTED";

    public final static String ACCEPT_SELECTED_CHANGES_FINISHED = "ONACCEPTSELECTEDCHANGESFINISHED";

    public final static String REJECT_SELECTED_CHANGES_FINISHED = "ONREJECTSELECTEDCHANGESFINISHED";

    public final static String CHANGE = "ONCHANGE";

    public final static String CARET_ENTER_CUSTOM_TAG = "ONCARETENTERCUSTOMTAG";

    public final static String CARET_LEAVE_CUSTOM_TAG = "ONCARETLEAVECUSTOMTAG";

    public final static String SELECTION_CHANGE = "ONSELECTIONCHANGE";

    public final static String COPY = "ONCOPY";

    public final static String CUT = "ONCUT";

    public final static String PASTE = "ONPASTE";

    public final static String CURRENT_STYLE_MODIFIED = "ONCURRENTSTYLEMODIFIED";

    public final static String INVOKE_ACTION_FINISHED_EXECUTING = "ONINVOKEACTIONFINISHEDEXECUTING";

    public final static String HTML_DATA_INSERTED = "ONHTMLDATAINSERTED";

    public final static String ACCEPT_INSERTION_FINISHED = "ONACCEPTINSERTIONFINISHED";

    public final static String CLEANUP_ERROR = "ONCLEANUPERROR";

    /**
     * The source goes to EventObject; the type is stored without checking it against the constants
     * above.
     */
    public EditorEvent(Object source, String type) {
        super(source);
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
