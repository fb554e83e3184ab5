package com.dn.forefront2.documentreader;

import java.io.Serializable;

/**
 * A name and value pair that DocumentReader and DocumentNode set on an inserted element.
 */
public class DocumentAttribute implements Serializable {

    private String name;
    private String value;

    public DocumentAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
