package com.pelvalin.protocol.virt;

/**
 * One argument of a virtual instance: a parameter's name and the value given for it.
 */
public class Argument {

    private final String name;
    private String value;

    public Argument(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
