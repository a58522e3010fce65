/*
 * Serializable holder for one tag name. toString returns the name, so the token view and any
 * string conversion show the name itself.
 */
package com.pelroza.utils.ui;

import java.io.Serializable;

public class TagChipData implements Serializable {

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }

    public TagChipData(String n) {
        tag_name = n;
    }

    public String getName() {
        return tag_name;
    }

    @Override
    public String toString() {
        return tag_name;
    }

    private String tag_name;

}
