/*
 * Maps the integer search-type attribute to DATE for 0, and to NONE for any other value, including
 * the -1 default.
 */
package com.pelvalin.integratech.utility.paginate;

enum SearchType {
    DATE(0),
    NONE(-1);
    SearchType(@SuppressWarnings("unused") final int VALUE) {
    }

    public static SearchType valueOf(final int TYPE) {
        switch (TYPE) {
            case 0:
                return DATE;
            default:
                return NONE;
        }
    }
}
