package com.pelvalin.integratech.device;

/**
 * Convenience interface to provide callback if the full bundle data parsing has been completed
 * through the [AdapterCard].[AdapterCard.setBundles]
 */
public interface AdapterCallback {
    /**
     * Method call as soon as the bundles array has been full set or if a failure is encountered
     * @param success Successful conversion of the array.
     */
    void onFinished(boolean success);
}
