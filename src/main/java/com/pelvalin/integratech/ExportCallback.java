/*
 * Reports the outcome of a media extractor export to the user as a short toast. Failures also go
 * to the log with the request code and message; success shows the task id.
 */
package com.pelvalin.integratech;

import com.pelvalin.integratech.rest.ExtractorTask;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.resources.Toast;

class ExportCallback implements RESTClient.MediaExtractorResultReceiver {
    final Home home;

    ExportCallback(Home home) {
        this.home = home;
    }


    @Override
    public void onError(int requestCode, String message) {
        // runOnUiThread lets this be called from any thread. On the UI thread it runs at once,
        // otherwise it is posted there.
        home.runOnUiThread(() -> {
            Toast.makeText(home, home.getString(R.string.label_extractor_export_fail) + " " + message, Toast.LENGTH_SHORT).show();
            Log.e(home.TAG, "[onExport - onError] code: " + requestCode + ", message: " + message);
        });
    }

    @Override
    public void onMediaExtractorResult(ExtractorTask task) {
        home.runOnUiThread(() -> Toast.makeText(home,
                home.getString(R.string.label_extractor_export_success) + task.getId(), 0).show());
    }
}
