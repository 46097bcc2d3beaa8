/*
 * Lists the kinds of card views and maps type names from data to them without regard to case.
 */
package com.pelvalin.integratech.view.bundleview;

/**
 * Describes implemented views which can be added to card.
 */
public enum ViewType{
    SETTER("setter"),
    SEEKBAR("seekbar"),
    BISTABLE("bistable"),
    BUTTON("button"),
    DIALOG("dialog"),
    COLOR("color"),
    SIMPLE("simple"),
    CAMERA("camera"),
    MICROPHONE("microphone"),
    EMPTY("empty");

    /**
     * The name argument is not stored; lookups by name go through getViewType.
     */
    ViewType(String typeName) {
    }

    /**
     * Lowercases first, so "SeekBar" gives SEEKBAR; an unknown name returns null, which callers
     * must handle, and a null name throws NullPointerException at toLowerCase.
     */
    public static ViewType getViewType(String viewTypeName) {
        switch (viewTypeName.toLowerCase()) {
            case "setter":
                return ViewType.SETTER;
            case "seekbar":
                return ViewType.SEEKBAR;
            case "bistable":
                return ViewType.BISTABLE;
            case "button":
                return ViewType.BUTTON;
            case "dialog":
                return ViewType.DIALOG;
            case "color":
                return ViewType.COLOR;
            case "simple":
                return ViewType.SIMPLE;
            case "camera":
                return ViewType.CAMERA;
            case "microphone":
                return ViewType.MICROPHONE;
            case "empty":
                return ViewType.EMPTY;
            default:
                return null;
        }
    }
}
