/*
 * Accepts a view list in one of two shapes, a bare JSON array or an object with total and items.
 * It turns the list into View objects sorted by index and passes them with a count to a
 * ViewListReceiver.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import com.pelvalin.logger.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ViewListCallback extends Callback {

    final RESTClient client;
    final RESTClient.ViewListReceiver receiver;

    ViewListCallback(RESTClient client, RESTClient.ViewListReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
        Log.e(RESTClient.TAG, "[getViewList] onFailure: " + e);
        receiver.onError(RESTClient.getCodeFromException(e), e.getMessage());
    }

    public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        if (!response.isSuccessful() || !client.handleExpiredStateIfNeeded(response.code())) {
            Response networkResponse = response.networkResponse();
            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
            response.close();
            return;
        }

        try {
            final List<View> viewList = new ArrayList<>();
            final int countOfViews;
            String bodyAnswer = response.body().string();
            // The first character of the body picks the parser. Leading whitespace or any other
            // text falls through to the last branch and yields an empty list with count 0.
            if (bodyAnswer.startsWith("[")) {
                // the server answered with a plain array of views
                final JSONArray array = new JSONArray(bodyAnswer);
                // For a bare array the count is its length, so three views give 3.
                countOfViews = array.length();
                for (int i = 0; i < array.length(); i++) {
                    viewList.add(new View(array.getJSONObject(i)));
                }
            } else if(bodyAnswer.startsWith("{")){
                final JSONObject obj = new JSONObject(bodyAnswer);
                // For an object the count is the server's total. For example, {"total": 9,
                // "items": [three views]} gives count 9 with three views.
                countOfViews = obj.getInt("total");
                final JSONArray itemsArray = obj.getJSONArray("items");
                for (int i = 0; i < itemsArray.length(); i++) {
                    viewList.add(new View(itemsArray.getJSONObject(i)));
                }
            } else {
                countOfViews = 0;
            }

            // The views are sorted by getIndex in ascending order, so indexes 2, 0, 1 come out as
            // 0, 1, 2.
            Collections.sort(viewList, (o1, o2) -> o1.getIndex() - o2.getIndex());

            receiver.onViews(countOfViews, viewList);
        } catch (JSONException | IllegalArgumentException e) {
            receiver.onError(RESTClient.JSON_EXCEPTION, e.getMessage());
        }

        // This close runs after both the success path and the error path of the try block.
        response.close();
    }
}
