/*
 * Checks whether the app server answers by requesting a fixed text file under the configured
 * server URL, returning true only for HTTP 200. The public fields record the outcome and start
 * time of the latest check for code that holds the loader.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.util.Log;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerReachableLoader extends ResultLoader<Boolean> {

    public boolean reachable = false;
    public long lastCheckedAt = 0L;

    public ServerReachableLoader(Context context) {super(context);   }

    @Override
    public Boolean loadInBackground() {
        Log.i("TEST", "Checking if server is reachable");
        reachable = false;
        lastCheckedAt = System.currentTimeMillis();
        HttpURLConnection urlc = null;
        try{
            // The base URL comes from the appServerUrl preference, falling back to the bundled
            // string resource.
            urlc = (HttpURLConnection)
                    (new URL(App.getStringPref("appServerUrl",
                            getContext().getString(R.string.appServerUrl), getContext()) +"/css/git.txt").openConnection());
            urlc.setConnectTimeout(10000);
            urlc.connect();
            if(urlc.getResponseCode() == 200){
                reachable = true;
                return true;
            }
            else{
                return false;
            }
        }catch (MalformedURLException mex){
            return false;
        }catch(IOException iex){
            return false;
        }finally{
            if(urlc != null){
                urlc.disconnect();
            }
        }
    }
}
