package com.evretec.ringtones;

import android.widget.Toast;

/**
 * Closes the progress dialog (id 3) and shows an error.
 */
final class ErrorToastRunnable implements Runnable {
    final Audio266263 host;

    ErrorToastRunnable(Audio266263 host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.removeDialog(3);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
