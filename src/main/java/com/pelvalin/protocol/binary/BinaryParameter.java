package com.pelvalin.protocol.binary;

/**
 * A parameter element of a binary (name and value), such as its codec.
 */
public class BinaryParameter {

    private final String name;
    private final String value;

    public BinaryParameter(String name, String value) {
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
