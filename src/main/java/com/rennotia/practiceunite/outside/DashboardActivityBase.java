/*
 * Shows a grid of public components on a dashboard used before login, and routes taps on them.
 * setupView starts loadComponents and wires the toolbar and the grid click handler; it needs
 * gridView, toolbar and toolbarTitle assigned first. loadComponents runs a background task that
 * reads a per-hospital saved file, or a bundled asset when there is none, and installs a
 * JsonComponentAdapter. Each onResume posts a user sync, writes the response text to that saved
 * file and reloads. The loadTask field is shared: a new load cancels an unfinished one, and
 * onPause cancels it.
 */
package com.rennotia.practiceunite.outside;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.rennotia.practiceunite.LoginActivity;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.JsonComponentAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardActivityBase extends AppCompatActivity {

    /**
     * Stays null until the first load finishes, and the click handler ignores taps while it is
     * null. Each finished load replaces it.
     */
    JsonComponentAdapter componentAdapter;
    /**
     * Holds the most recent load task, so loadComponents and onPause can cancel it.
     */
    AsyncTask loadTask;

    GridView gridView;

    ImageView hospLogo;

    Toolbar toolbar;

    TextView toolbarTitle;


    /**
     * Rows show each menu item's name and value. getView builds rows itself, so they come from
     * link_item_row whatever resource id the constructor receives; that id only reaches
     * ArrayAdapter.
     */
    private class MenuItemAdapter extends ArrayAdapter<HospitalComponentMenuItem> {

        private ArrayList<HospitalComponentMenuItem> items;
        private Context context;

        MenuItemAdapter(Context context, int textViewResourceId, ArrayList<HospitalComponentMenuItem> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only refilled. A new row is inflated only when the list
            // has none to give back, and attachToRoot is false because the list adds the row
            // itself.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.link_item_row, parent, false);
            }

            HospitalComponentMenuItem i = items.get(position);
            if (i != null) {
                TextView linkNameTextView = (TextView) view.findViewById(R.id.link_name_text_view);
                TextView linkTextView = (TextView) view.findViewById(R.id.link_text_view);

                linkNameTextView.setText(i.name);
                linkTextView.setText(i.value);

            }
            return view;
        }
    }


    /**
     * Starts the async load first, so the grid fills in later. The click handler reads
     * componentAdapter at tap time and so always uses the latest load.
     */
    void setupView() {
        loadComponents();

        //Setup toolbar view
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The built-in title is hidden because the toolbarTitle TextView shows the app name
            // instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        toolbarTitle.setText(R.string.app_name);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position,
                                    long id) {

                // Taps that land before the first load finishes do nothing.
                if (DashboardActivityBase.this.componentAdapter == null) {
                    return;
                }

                // Any failure in here is printed and the tap does nothing. This includes a JSON
                // error, a missing field, or a null type, which throws on equalsIgnoreCase.
                try {
                    final HospitalComponent item = DashboardActivityBase.this.componentAdapter.getItem(position);

                    if (item.type.equalsIgnoreCase("login")) {
                        DashboardActivityBase.this.startActivity(new Intent(DashboardActivityBase.this, LoginActivity.class));
                    } else if (item.type.equalsIgnoreCase("accessrequest")) {
                        // The string resource is formatted with -1 as its argument, and the result
                        // is passed to ServerApi.buildUrl before it opens in a Custom Tab.
                        String url = ServerApi.buildUrl(getString(R.string.web_access_request_url, -1));

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        CustomTabsIntent customTabsIntent = builder.build();

                        customTabsIntent.launchUrl(DashboardActivityBase.this, Uri.parse(url));


                    } else {

                        // Components without a menu_items key do nothing when tapped. An explicit
                        // JSON null passes this check, but getJSONArray then throws and the catch
                        // below takes it.
                        if (DashboardActivityBase.this.componentAdapter.getJsonObject(position).opt("menu_items") == null) {
                            return;
                        }

                        JSONArray menuItems = DashboardActivityBase.this.componentAdapter.getJsonObject(position).getJSONArray("menu_items");

                        // More than one item shows a chooser dialog. Exactly one item is acted on
                        // directly. An empty array does nothing.
                        if (menuItems.length() > 1) {
                            final ArrayList<HospitalComponentMenuItem> items = new ArrayList<HospitalComponentMenuItem>();
                            for (int i = 0; i < menuItems.length(); i++) {
                                items.add(new HospitalComponentMenuItem(menuItems.getJSONObject(i)));
                            }

                            MenuItemAdapter adapter = new MenuItemAdapter(DashboardActivityBase.this, android.R.layout.simple_list_item_2, items);

                            AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivityBase.this);
                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int index) {
                                    String rawLink = items.get(index).value;

                                    if (rawLink == null) {
                                        App.showErrorDialog(DashboardActivityBase.this, "Could not open the link.");
                                    } else if (rawLink.startsWith("mailto:") || Patterns.EMAIL_ADDRESS.matcher(rawLink).matches()) {
                                        LinkActions.sendEmail(rawLink, DashboardActivityBase.this);
                                    } else {
                                        Uri uri = Uri.parse(rawLink);

                                        if (uri.getScheme() != null) {
                                            LinkActions.openLink(rawLink, DashboardActivityBase.this);
                                        } else {
                                            CallHelper.placeDirectCall(DashboardActivityBase.this, rawLink);
                                        }
                                    }
                                }
                            });
                            builder.setTitle(item.name);
                            // A null listener means Close only dismisses the dialog.
                            builder.setNegativeButton("Close", null);

                            builder.show();
                        } else if (menuItems.length() == 1) {
                            // Only the first element exists on this path; it is routed by the same
                            // rules as the dialog.
                            HospitalComponentMenuItem singleMenuItem = new HospitalComponentMenuItem(menuItems.getJSONObject(0));

                            String rawLink = singleMenuItem.value;
                            // The same routing rules as the list dialog apply on this path.
                            if (rawLink == null) {
                                App.showErrorDialog(DashboardActivityBase.this, "Could not open the link.");
                                return;
                            } else if (rawLink.startsWith("mailto:") || Patterns.EMAIL_ADDRESS.matcher(rawLink).matches()) {
                                LinkActions.sendEmail(rawLink, DashboardActivityBase.this);
                            } else {
                                Uri uri = Uri.parse(rawLink);

                                if (uri.getScheme() != null) {
                                    LinkActions.openLink(rawLink, DashboardActivityBase.this);
                                } else {
                                    CallHelper.placeDirectCall(DashboardActivityBase.this, rawLink);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancelling here stops the pending load from reaching onPostExecute and replacing the adapter
     * while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first start, so the saved component list is
        // refreshed each time the dashboard comes back.
        syncUser();
    }


    /**
     * Posts to the user sync endpoint with the common params. On success the whole response text
     * replaces the saved components file, and then the grid reloads from it.
     */
    private void syncUser() {
        ApiClient api = RetrofitFactory.createApi(ApiClient.class);
        Call<ResponseBody> call = api.callPostLink("/api.php/user/sync", ServerApi.addCommonParams(null));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                Log.i(getClass().getSimpleName(), "Failed to load components");
                if (e != null)
                    e.printStackTrace();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Skips writing and reloading once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                try {
                    String resp = null;
                    // Retrofit gives a null body for unsuccessful HTTP statuses; the resulting
                    // exception falls to the catch below and nothing is saved.
                    resp = response.body().string();
                    ServerResponse result = new ServerResponse(resp);
                    JSONObject userData = (JSONObject) result.response;
                    JSONObject hospData = userData.optJSONObject("hospital");
                    // Without a hospital object the saved file is left untouched, so the previous
                    // copy or the bundled asset stays in use.
                    if (hospData == null) {
                        return;
                    }

                    // The name must match the one built in doInBackground, or the reload would not
                    // find the file. Keying it by hospital id keeps hospitals from sharing a
                    // cached list.
                    File savedCompsFile = new File(getFilesDir(), "unAuthComponents_" + CallHelper.getHospitalId(App.getAppContext()));
                    // In either branch the FileOutputStream below creates the file anew and starts
                    // it empty.
                    if (savedCompsFile.exists()) {
                        savedCompsFile.delete();
                    } else {
                        savedCompsFile.createNewFile();
                    }
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(savedCompsFile));
                    // the body can only be read once, so the text read above is written
                    outputStreamWriter.write(resp);
                    // Closing flushes the writer. loadComponents then reads the file, so the write
                    // must be complete first.
                    outputStreamWriter.close();
                    loadComponents();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }


    /**
     * An unfinished earlier load is cancelled so its result cannot overwrite this newer one.
     */
    private void loadComponents() {
        if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new AsyncTask<Void, Void, Object>() {

            // Reads the stream into a buffer sized by available(), decodes it as UTF-8 and parses
            // the envelope. It expects response.hospital.components, the same shape the sync
            // writes. A missing hospital object throws, and doInBackground returns that exception.
            private JSONArray parseComponents(InputStream stream) throws Exception {
                byte[] resultArray = new byte[stream.available()];
                stream.read(resultArray);
                stream.close();

                // parse the JSON
                String jsonStr = new String(resultArray, "UTF-8");
                ServerResponse result = new ServerResponse(jsonStr);

                JSONObject data = (JSONObject) result.response;
                JSONObject hospital = data.optJSONObject("hospital");

                // Returns null when components is absent. onPostExecute then matches neither
                // branch and the grid keeps its old adapter.
                return hospital.optJSONArray("components");
            }

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // The synced per-hospital copy takes priority over the bundled
                    // PublicComponents.json asset.
                    File savedCompsFile = new File(getFilesDir(), "unAuthComponents_" + CallHelper.getHospitalId(App.getAppContext()));

                    if (savedCompsFile.exists()) {
                        Log.i(DashboardActivityBase.this.getClass().getSimpleName(), "Loading from saved compFile");
                        return parseComponents(new FileInputStream(savedCompsFile));
                    } else {
                        Log.i(DashboardActivityBase.this.getClass().getSimpleName(), "Loading static components list");
                        return parseComponents(getAssets().open("PublicComponents.json"));
                    }
                } catch (Exception ex) {
                    // The exception is returned, not thrown, so onPostExecute can report it on the
                    // main thread.
                    return ex;
                }
            }

            protected void onPostExecute(Object result) {
                if (isCancelled()) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                // A JSONArray result becomes the new adapter, and an Exception result is reported
                // through App.reportError.
                if (result instanceof JSONArray) {
                    DashboardActivityBase.this.componentAdapter = new JsonComponentAdapter(DashboardActivityBase.this, (JSONArray) result);
                    gridView.setAdapter(componentAdapter);
                } else if (result instanceof Exception) {
                    App.reportError(DashboardActivityBase.this.getClass().getSimpleName(), (Exception) result, "Error loading unauth components");
                }
            }
        }.execute();
    }
}
