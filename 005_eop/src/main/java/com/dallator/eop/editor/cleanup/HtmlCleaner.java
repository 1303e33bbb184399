package com.dallator.eop.editor.cleanup;

import com.wutka.dtd.DTD;

import java.util.Properties;

/**
 * A module that exposes an interface for different document clean up strategies.
 * It can be configured by calling the set* methods first and then activated by calling
 * the cleanUp* methods which correspond to the current context (on load, clipboard,
 * save).
 */
public interface HtmlCleaner {

    /**
     * Each cleanUp call takes and returns the whole markup for its context. The set* options below
     * must be applied first, because they configure every later call.
     */
    public String cleanUpOnLoad(String html)
        throws Exception;

    public String cleanUpClipboard(String html)
        throws Exception;

    public String cleanUpClipboardWithFilter(String html)
        throws Exception;

    public String cleanUpOnSave(String html)
        throws Exception;



    /**
     * The drop flags decide whether illegal attributes and tags are removed or kept.
     */
    public void setDropIllegalAttributes(boolean drop);

    public void setDropIllegalTags(boolean drop);

    public void setHideComments(boolean hide);

    public void setSmartIndent(boolean indent);

    public void setCustomTags(Properties tags);

    public void setDTD(DTD dtd);

    public void setEncoding(String encoding);




}
