/*
 * Result callback that saves each evaluated result string through StorageHelper, using the context
 * it was built with.
 */
package com.razorpay;

import android.content.Context;

final class ResultSaver implements ResultCallback
{

    private Context context;

    ResultSaver(Context context)
    {
        this.context = context;
    }

    @Override
    public final void onResult(String evaluatedResults)
    {
        StorageHelper.saveResult(context, evaluatedResults);
    }
}
