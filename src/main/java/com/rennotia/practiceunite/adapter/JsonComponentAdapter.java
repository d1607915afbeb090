/*
 * Shows a JSONArray of component objects as a grid, one tile per array element. getItem wraps an
 * element in a HospitalComponent, and getView writes its name into the tile and hides the tile's
 * button. The icon comes from a bundled drawable when one matches the icon file name; otherwise it
 * is loaded from the server through ServerApi.buildUrl.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.HospitalComponent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonComponentAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;
    com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    public JsonComponentAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;

        // Server icons are cached in memory and on disk; a resource id of 0 means no placeholder
        // is shown while loading or after a failure.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(0)
                .showImageOnFail(0)
                .build();
    }

    @Override
    public HospitalComponent getItem(int i) {
        JSONArray list = items;
        // An index at or past the end gives null, and a negative index makes getJSONObject throw,
        // which is caught and also gives null.
        if(list != null && list.length() > i) {
            try {
                // getJsonObject is checked first, so an element that is not an object yields null;
                // any exception from the HospitalComponent constructor also yields null.
                if (getJsonObject(i) != null) {
                    return new HospitalComponent(this.items.getJSONObject(i));
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        return null;
    }

    public JSONObject getJsonObject(int i) {
        JSONArray list = items;
        if(list != null && list.length() > i) {
            try {
                return this.items.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public int getCount() {
        if(items != null)
            return items.length();
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled tile is reused as it is, and only inflated when none is offered.
        if (rowView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.component_grid_item, parent, false);
        }

        // Get our data
        HospitalComponent item = getItem(position);

        // When getItem gives null, the view is returned without being rebound.
        if(item != null) {
            TextView titleTextView = (TextView) rowView.findViewById(R.id.textView);
            Button button = (Button) rowView.findViewById(R.id.newButton);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            titleTextView.setText(item.name);
            button.setVisibility(View.GONE);

            // prefer a bundled drawable named like the icon file, else load the icon from the server
            int drawableId = context.getResources().getIdentifier(item.icon.replaceFirst("[.][^.]+$", ""),
                    "drawable",
                    context.getPackageName());
            if(drawableId > 0) {
                // Cancelling first stops a pending server load for this recycled ImageView from
                // later replacing the bundled drawable.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.setImageResource(drawableId);
            } else
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(ServerApi.buildUrl(item.getIconPath()), imageView, imageOptions);
        }
        return rowView;

    }
}
