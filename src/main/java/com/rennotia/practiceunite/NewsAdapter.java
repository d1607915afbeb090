package com.rennotia.practiceunite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rennotia.practiceunite.model.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NewsAdapter extends ArrayAdapter<NewsItem> implements SectionIndexer {
    private Context context;
    public List<NewsItem> items;
    private LinkedHashMap<String, Integer> sectionIndex;
    String[] sections;
    SimpleDateFormat dateFormat;

    private class NewsViewHolder {
        TextView title, date, badge;

        public NewsViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.text1);
            date = (TextView) v.findViewById(R.id.text2);
            badge = (TextView) v.findViewById(R.id.badgeTextView);
        }
    }

    public NewsAdapter(Context context, int textViewResourceId, List<NewsItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
        buildSections(items);
    }

    void buildSections(List<NewsItem> items) {
        if (items != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
            sectionIndex = new LinkedHashMap<>();
            for (int i = 0; i < this.items.size(); i++) {
                String section = sdf.format(items.get(i).article_date).toUpperCase(Locale.US);
                sectionIndex.put(section, i);
            }
            Set<String> sectionKeys = sectionIndex.keySet();
            // create a list from the set
            ArrayList<String> sectionList = new ArrayList<>(sectionKeys);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionId) {
        if (sectionIndex != null && sectionIndex.size() > sectionId) {
            return sectionIndex.get(sections[sectionId]);
        } else {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        NewsViewHolder holder;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.news_item_row, parent, false);

            holder = new NewsViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (NewsViewHolder) v.getTag();
        }

        NewsItem item = items.get(position);
        if (item != null) {
            holder.title.setText(item.title);
            if (item.read_at == null) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText("new");
            } else {
                holder.badge.setVisibility(View.GONE);
            }
            holder.date.setText(dateFormat.format(item.article_date));
        }

        return v;
    }


}
