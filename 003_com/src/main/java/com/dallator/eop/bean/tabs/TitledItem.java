package com.dallator.eop.bean.tabs;

/**
 * Something that has a name and a description.
 */
public interface TitledItem {

    /**
     * Implementations supply a short title here and the longer text through getDescription.
     */
    public String getName();

    public String getDescription();
}
