/*
 * Alert dialog that tells the user how far the device clock is from a server's time and asks
 * whether to set it. As a Time.TimeListener it receives onTime or onError, posts its UI work to
 * the main looper, and then shows itself. onTime builds the message through differenceSync and
 * wires the yes button to the TimeSync callback and the no button to dismiss. setServerDomain
 * should be called before an answer arrives, because the domain is part of both message forms.
 */
package com.pelvalin.integratech.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.pelvalin.integratech.R;
import com.pelvalin.protocol.time.TimeData;
import com.pelvalin.time.Time;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimeSynchronizationDialog extends AlertDialog implements DialogInterface.OnClickListener, Time.TimeListener {

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread calls
     * the listener methods.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TimeSync timeSync;
    private String serverDomain;

    public interface TimeSync {
        void onSetTime();
    }

    public TimeSynchronizationDialog(@NonNull Context context, TimeSync timeSync) {
        super(context, R.style.main_alert_dialog);
        this.timeSync = timeSync;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        setMessage("Loading");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onError(String jid, List<com.pelvalin.protocol.error.Error> errors) {
        // The listener answers on its own thread, so title, message and show run on the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setTitle(R.string.error);
                setMessage(getContext().getString(R.string.error_time_home_label));
                show();
            }
        });
    }

    @Override
    public void onTime(String jid, TimeData time) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setTitle(R.string.sync_dialog_title);
                // With state NONE the time value is never read, and the message names only the
                // domain, with no difference.
                if (time.getState() == TimeData.TimeState.NONE) {
                    setMessage(getContext().getString(R.string.sync_label_before_domain) + " " + serverDomain + " " + getContext().getString(R.string.label_sync_date));
                } else {
                    // differenceSync subtracts this value from the device's current epoch
                    // milliseconds.
                    setMessage(differenceSync(time.getValue().toTime()));
                }
                // Each answer sets both buttons again, so yes always reaches the TimeSync callback
                // given to the constructor.
                setButton(BUTTON_POSITIVE, getContext().getString(R.string.label_yes), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timeSync.onSetTime();
                    }
                });
                setButton(BUTTON_NEGATIVE, getContext().getString(R.string.label_no), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                show();
            }
        });
    }

    public void setServerDomain(@NonNull String domain) {
        this.serverDomain = domain;
    }

    /**
     * Builds the base text, the whole count of units, the unit label, and an ahead or behind
     * label, chosen by the sign of the difference. A positive difference means the device clock is
     * later. Integer division truncates toward zero. For example, -5,400,000 ms with a division of
     * 3,600,000 gives 1 hour, followed by the behind label.
     */
    private SpannableStringBuilder addDesyncDuration(String baseSyncString, long millisecondsDifference, long divisionNumber, String time) {
        String desyncString = baseSyncString + Math.abs(millisecondsDifference / divisionNumber) + " " + time + " "
                + (millisecondsDifference >= 0 ? getContext().getString(R.string.label_sync_ahead) : getContext().getString(R.string.label_string_behind));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(desyncString);
        // Only the count, unit and direction are styled bold italic; the base text stays plain.
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), baseSyncString.length(), desyncString.length(), 0);
        // The closing label is added after the styled range.
        stringBuilder.insert(desyncString.length(), " " + getContext().getString(R.string.label_sync_end));
        return stringBuilder;
    }

    /**
     * Picks the largest unit whose whole count is nonzero. For example, a 10-day difference passes
     * the weeks test (10 / 7 = 1) and yields 864,000,000 / 604,800,000 = 1 week.
     */
    private SpannableStringBuilder differenceSync(long time) {
        Calendar calendar = Calendar.getInstance();
        // Positive when the device clock is ahead of the given time, negative when it is behind.
        long timeDifference = calendar.getTimeInMillis() - time;
        String baseClockDesyncString = getContext().getString(R.string.sync_label_before_domain) + " " + serverDomain
                + " " + getContext().getString(R.string.label_sync_after_domain) + " ";

        // A "year" here is 52 weeks
        if (Math.abs(timeDifference / 31449600000L) > 0) {
            return addDesyncDuration(baseClockDesyncString, timeDifference, 31449600000L, getContext().getString(R.string.label_sync_years));
        } else if (Math.abs(TimeUnit.MILLISECONDS.toDays(timeDifference) / 7) > 0) {
            return addDesyncDuration(baseClockDesyncString, timeDifference, 1000L * 604800, getContext().getString(R.string.label_sync_weeks));
        } else if (Math.abs(TimeUnit.MILLISECONDS.toDays(timeDifference)) > 0) {
            return addDesyncDuration(baseClockDesyncString, timeDifference, 1000L * 86400, getContext().getString(R.string.label_sync_days));
        } else if (Math.abs(TimeUnit.MILLISECONDS.toHours(timeDifference)) > 0) {
            return addDesyncDuration(baseClockDesyncString, timeDifference, 1000L * 3600, getContext().getString(R.string.label_sync_hours));
        } else if (Math.abs(TimeUnit.MILLISECONDS.toMinutes(timeDifference)) > 0) {
            return addDesyncDuration(baseClockDesyncString, timeDifference, 1000L * 60, getContext().getString(R.string.label_sync_minutes));
        } else if (Math.abs(TimeUnit.MILLISECONDS.toSeconds(timeDifference)) > 0) {
            return addDesyncDuration(baseClockDesyncString, timeDifference, 1000L, getContext().getString(R.string.label_sync_seconds));
        }
        // A difference under one second returns only the base text, with no count and no closing
        // label.
        return new SpannableStringBuilder(baseClockDesyncString);
    }

}
