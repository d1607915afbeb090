/*
 * Fills a grid of component tiles from a cursor, showing each row's name, a server icon and a
 * badge. newView inflates a tile and tags it with a ComponentHolder, and bindView reads the name,
 * icon, _id, type and badge columns into that holder. For types listed in
 * HospitalComponent.knownTypes, the holder restarts a loader on the host activity's LoaderManager,
 * using the component id as the loader id and passing itself in the args. onCreateLoader turns
 * those args into a ComponentBadgeLoader, and onLoadFinished writes the summary to the badge while
 * the loader's spec still matches that id. Other types show the cursor's badge column as it is.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotia.practiceunite.HomeActivity;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.loader.ComponentBadgeLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.HospitalComponent;

import java.io.Serializable;

public class ComponentsCursorAdapter extends CursorAdapter implements androidx.loader.app.LoaderManager.LoaderCallbacks<String> {

    /**
     * Set by casting the constructor's context, so the adapter must be built with a HomeActivity;
     * its LoaderManager runs every badge loader.
     */
    HomeActivity host;
    String imageBaseUrl;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    public ComponentsCursorAdapter(Context context, Cursor c, boolean autoRequery,
                                   GridView gridView) {
        super(context, c, autoRequery);
        host = (HomeActivity) context;
        // Each icon URL is this prefix plus the row's icon column, e.g. an icon value of "a.png"
        // gives the server URL followed by "/uploads/components/a.png".
        imageBaseUrl = App.getServerUrl() + "/uploads/components/";
        imageOptions = ImageOptions.cacheOnlyOptions();
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<String> loader, String summary) {
        // The cast holds because onCreateLoader is the only place these loaders are created.
        ComponentBadgeLoader badgeLoader = (ComponentBadgeLoader) loader;
        // The summary is kept on the loader so that the next bind of the same id can read it
        // through getLoader and show it before the restarted loader delivers.
        badgeLoader.summary = summary;
        // spec can be null or already rebound to another component; the summary is still stored
        // for later binds.
        if (badgeLoader.spec != null && badgeLoader.spec.componentId == loader.getId()) {
            // hide the badge if there is no summary
            if (summary != null && !summary.isEmpty()) {
                badgeLoader.spec.badgeView.setText(summary);
                badgeLoader.spec.badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeLoader.spec.badgeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<String> loader) {

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is always set in newView, so every view passed here carries a ComponentHolder.
        ComponentHolder holder = (ComponentHolder) view.getTag();
        // The cursor must expose the columns type, name, icon, _id and badge.
        String type = cursor.getString(cursor.getColumnIndex("type"));

        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageBaseUrl + cursor.getString(cursor.getColumnIndex("icon")),
                holder.iconView, imageOptions);
        // The cursor's current position and the _id column go to the holder, which uses the id as
        // the loader id.
        holder.bind(cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getPosition(),
                type,
                cursor.getString(cursor.getColumnIndex("badge"))
        );
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.component_grid_item_2, parent, false);
        rowView.setTag(new ComponentHolder(rowView));
        return rowView;
    }

    @Override
    public androidx.loader.content.Loader<String> onCreateLoader(int i, Bundle bundle) {
        // Only the args built by ComponentHolder.bind carry a "holder" entry; with no args no
        // loader is created.
        if (bundle != null) {
            try {
                ComponentHolder holder = (ComponentHolder) bundle.getSerializable("holder");
                return new ComponentBadgeLoader(host, holder);
            } catch (Exception error) {
                // A failed cast or read is reported, and null is returned in place of a loader.
                App.reportError("ComponentsAdapter", error, "Init Component loader error");
            }
        }
        return null;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Unlike changeCursor, swapCursor leaves the old cursor open and hands it back, so the
        // caller owns closing it.
        Cursor oldCursor = super.swapCursor(newCursor);
        return oldCursor;
    }

    /**
     * A non-static inner class, so it can pass the enclosing adapter as the loader callbacks; one
     * instance lives on each tile for the tile's lifetime.
     */
    public class ComponentHolder implements Serializable {

        TextView nameView;
        TextView badgeView;
        ImageView iconView;
        /**
         * These three fields are overwritten on every bind, so they always describe the row the
         * tile shows now.
         */
        int position = 0;
        public int componentId = 0;
        public String type = "";

        public ComponentHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.textView);
            badgeView = (TextView) v.findViewById(R.id.newButton);
            iconView = (ImageView) v.findViewById(R.id.imageView);
        }

        public void bind(int componentId, int position, String type, String badge) {
            this.componentId = componentId;
            this.position = position;
            this.type = type;

            // known component types load their badge through a loader keyed by the component id
            if (HospitalComponent.knownTypes.contains(this.type)) {
                // Any summary from an earlier loader for this id is shown at once. If there is
                // none, the badge is hidden until the loader delivers.
                badgeView.setVisibility(View.GONE);
                androidx.loader.content.Loader<?> lastBadgeLoader = host.getSupportLoaderManager().getLoader(this.componentId);
                if (lastBadgeLoader != null) {
                    String summary = ((ComponentBadgeLoader) lastBadgeLoader).summary;
                    if (summary != null && !summary.isEmpty()) {
                        badgeView.setText(summary);
                        badgeView.setVisibility(View.VISIBLE);
                    }
                }
                Bundle args = new Bundle();
                args.putSerializable("holder", this);
                // restartLoader drops any loader already running under this id and builds a new
                // one through onCreateLoader, so only the latest bind's request reaches
                // onLoadFinished.
                host.getSupportLoaderManager().restartLoader(this.componentId, args, ComponentsCursorAdapter.this);
            } else {
                // TextUtils.isEmpty treats both null and "" as no badge, which hides it.
                if (TextUtils.isEmpty(badge)) {
                    badgeView.setVisibility(View.GONE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setText(badge);
                }
            }
        }
    }
}
