/*
 * Stand-in for the FinestWebView library (com.thefinestartist.finestwebview), not served here:
 * carries page events from FinestWebViewActivity to the WebViewListeners of the Builder that
 * started it, matched by the Builder's key, through a local broadcast. It stops listening when
 * that screen closes.
 */
package com.thefinestartist.finestwebview.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class BroadCastManager {

    /**
     * Only the page-start and page-finish events reach the listeners in this stub; FinestWebView's
     * BroadCastManager also forwards other page events to WebViewListener, such as progress and
     * title changes.
     */
    private static final String ACTION = "com.thefinestartist.finestwebview.EVENT";
    private static final String EXTRA_KEY = "key";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_URL = "url";
    private static final int PAGE_STARTED = 1;
    private static final int PAGE_FINISHED = 2;
    private static final int CLOSED = 3;

    private final LocalBroadcastManager manager;
    private final int key;
    private final List<WebViewListener> listeners;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_KEY, 0) != key) {
                return;
            }
            String url = intent.getStringExtra(EXTRA_URL);
            switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
                case PAGE_STARTED:
                    for (WebViewListener listener : listeners) {
                        listener.onPageStarted(url);
                    }
                    break;
                case PAGE_FINISHED:
                    for (WebViewListener listener : listeners) {
                        listener.onPageFinished(url);
                    }
                    break;
                case CLOSED:
                    manager.unregisterReceiver(this);
                    break;
            }
        }
    };

    public BroadCastManager(Context context, int key, List<WebViewListener> listeners) {
        this.manager = LocalBroadcastManager.getInstance(context);
        this.key = key;
        this.listeners = new ArrayList<>(listeners);
        manager.registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public static void onPageStarted(Context context, int key, String url) {
        send(context, key, PAGE_STARTED, url);
    }

    public static void onPageFinished(Context context, int key, String url) {
        send(context, key, PAGE_FINISHED, url);
    }

    public static void onClosed(Context context, int key) {
        send(context, key, CLOSED, null);
    }

    private static void send(Context context, int key, int type, String url) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_URL, url);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
