/*
 * Enumerates three states: an initial one, connected, and failed.
 */
package com.pelvalin.integratech.data;

public enum FeatureState
{
    INIT,
    CONNECTED,
    FAILED
}
