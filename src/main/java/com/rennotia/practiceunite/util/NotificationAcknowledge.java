/*
 * Receiver that reacts to any broadcast, whatever its intent holds. It posts a request to remove
 * pending notifications on the server and clears all of this app's notifications on the device.
 * Both request callbacks are empty, so the result of the request is ignored. cancelAll runs right
 * away without waiting for the response.
 */
package com.rennotia.practiceunite.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationAcknowledge extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ApiClient api = RetrofitFactory.createApi(ApiClient.class);
        Call<ResponseBody> call = api.callPostLink("/api.php/user/removependingnotifications", ServerApi.addCommonParams(null));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
        });

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes only notifications posted by this app.
        notificationManager.cancelAll();
    }
}
