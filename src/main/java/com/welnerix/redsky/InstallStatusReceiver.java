package com.welnerix.redsky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the outcome of the PackageInstaller session that UpdateChecker.commitSession commits, as
 * the ACTION_STATUS broadcast, and tells the update bar. On success the app is replaced, so there is
 * nothing to do.
 */
public class InstallStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system's confirmation screen; the outcome comes back here once the user answers.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        UpdateBar bar = UpdateBar.current();
        if (status == PackageInstaller.STATUS_SUCCESS || bar == null) return;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            bar.refused();
        } else {
            bar.stuck(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
