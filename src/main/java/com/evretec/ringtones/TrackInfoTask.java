package com.evretec.ringtones;

import android.os.AsyncTask;

/**
 * Base of the track info lookups a screen holds so it can cancel them. The parameters are typed
 * Object so a task runs the same when it is started through this type.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
