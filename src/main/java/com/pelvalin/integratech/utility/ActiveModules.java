/*
 * Lists the server module names the app recognises; getModule maps a wire string to a constant and
 * toString maps it back, with UNKNOWN for any unrecognised name. Each constant carries a mutable
 * visibility flag that starts false. Enum constants are single shared instances, so setVisibility
 * changes that flag for all code in the process.
 */
package com.pelvalin.integratech.utility;

public enum ActiveModules {
    CHAT("chat", false),
    MEDIA("media", false),
    SECURITY("security", false),
    IMPORT("import", false),
    EDITOR("editor", false),
    VIRTUAL("virtual", false),
    ZWAVE("zwave", false),
    SYSTEM("system", false),
    RESERVATION("reservation", false),
    ACCESS_MANAGER("accessmanager", false),
    UNKNOWN("", false);

    private String module;
    private boolean visibility;

    ActiveModules(String module, boolean visibility) {
        this.module = module;
        this.visibility = visibility;
    }

    /**
     * The match is exact and case-sensitive, so "Chat" returns UNKNOWN, and a null value throws
     * NullPointerException from the switch.
     */
    public static ActiveModules getModule(String value) {
        switch (value) {
            case "chat":
                return CHAT;
            case "media":
                return MEDIA;
            case "security":
                return SECURITY;
            case "import":
                return IMPORT;
            case "editor":
                return EDITOR;
            case "virtual":
                return VIRTUAL;
            case "zwave":
                return ZWAVE;
            case "system":
                return SYSTEM;
            case "reservation":
                return RESERVATION;
            case "accessmanager":
                return ACCESS_MANAGER;
            default:
                return UNKNOWN;
        }
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    /**
     * Returns the wire string, so getModule(m.toString()) gives m back for every constant;
     * UNKNOWN's empty string falls through to the default case.
     */
    @Override
    public String toString() {
        return module;
    }
}
