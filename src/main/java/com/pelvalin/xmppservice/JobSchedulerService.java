/*
 * Job entry point that retries service startup by feeding a synthetic broadcast to EventReceiver,
 * unless the job's extras report the network-unreachable connection error.
 */
package com.pelvalin.xmppservice;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.pelvalin.xmpp.smack.SmackService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // getInt returns 0 when "ERROR" is absent, so a job without that extra retries unless 0
        // equals the network-unreachable code.
        if (params.getExtras().getInt("ERROR") != SmackService.ErrorCode.ERROR_CONNECTION_FAILED_NETWORK_UNREACHABLE.getCode()) {
            EventReceiver eventReceiver = new EventReceiver();
            Intent intent = new Intent();
            intent.setAction("NETWORK_TYPE_ANY:changed");
            eventReceiver.onReceive(this, intent);
        }
        // Returning false tells the system the work finished synchronously, so no jobFinished call
        // is expected.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
