/*
 * Parses a paged list of extractor tasks, a JSON object with total and items, into ExtractorTask
 * objects for a MediaExtractorListResultReceiver. Status, missing-body and JSON errors each end in
 * onError.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExtractorTaskListCallback extends Callback {

    final RESTClient client;
    final RESTClient.MediaExtractorListResultReceiver receiver;

    ExtractorTaskListCallback(RESTClient client, RESTClient.MediaExtractorListResultReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            // When there is no network response, a fixed text is sent in place of a null message.
            receiver.onError(response.code(), networkResponse == null ? "Network response is null" : networkResponse.message());

            response.close();
            return;
        }

        try {
            ResponseBody responseBody = response.body();
            // A missing body is reported with JSON_EXCEPTION instead of being parsed.
            if (responseBody == null) {
                receiver.onError(RESTClient.JSON_EXCEPTION, "Response body is null");
                return;
            }

            final JSONObject obj = new JSONObject(responseBody.string());
            response.close();
            // For example, {"total": 25, "items": [five objects]} gives onMediaExtractorResult(25,
            // five tasks). A missing key is reported as JSON_EXCEPTION.
            final int total = obj.getInt("total");
            final JSONArray itemsArray = obj.getJSONArray("items");
            final ArrayList<ExtractorTask> results = new ArrayList<>();

            for (int i = 0; i < itemsArray.length(); i++) {
                results.add(new ExtractorTask(itemsArray.getJSONObject(i)));
            }

            receiver.onMediaExtractorResult(total, results);
        } catch (JSONException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }

        // This close after the catch covers the parse-error path, which skips the close inside the
        // try.
        response.close();
    }
}
