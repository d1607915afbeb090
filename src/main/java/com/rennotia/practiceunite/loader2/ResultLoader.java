package com.rennotia.practiceunite.loader2;

import android.content.Context;
import androidx.loader.content.AsyncTaskLoader;

/**
 * Caches the last delivered result so that a restart of the loader can hand it out again without
 * loading anew.
 */
public abstract class ResultLoader<D> extends AsyncTaskLoader<D>
{
    // We hold a reference to the Loader's data here.
    protected D result;

    public ResultLoader(Context ctx)
    {
        super(ctx);
    }

    /********************************************************/
    /** Deliver the results to the registered listener     **/
    /********************************************************/
    @Override
    public void deliverResult(D data)
    {
        result = null;
        // The result is cached even while stopped, so onStartLoading can deliver it later.
        result = data;

        if (isStarted())
        {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }
    }
    /*********************************************************/
    /** Implement the Loader's state-dependent behavior     **/
    /*********************************************************/
    @Override
    protected void onStartLoading()
    {
        // takeContentChanged also clears the flag, so one change leads to one forced load.
        if (!takeContentChanged() && result != null)
        {
            // If the data has not changed since the last query, we can just deliver
            // the last result.
            deliverResult(result);
        }
        else
        {
            // The content changed or we have no data yet, so kick off loading it.
            forceLoad();
        }
    }
}
