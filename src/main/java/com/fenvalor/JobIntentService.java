/*
 * Subclass of the androidx JobIntentService whose enqueueWork overload accepts a wakeful flag,
 * ignores it and passes the rest to the androidx method.
 */
package com.fenvalor;

import android.content.Context;
import android.content.Intent;

public abstract class JobIntentService extends androidx.core.app.JobIntentService {

    static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work, boolean useWakefulService) {
        enqueueWork(context, cls, jobId, work);
    }
}
