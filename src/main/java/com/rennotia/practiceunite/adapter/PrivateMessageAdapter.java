package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.PrivateMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per message, showing the receiver and either the receipt time or "unread" when no
 * receipt time is set.
 */
public class PrivateMessageAdapter extends ArrayAdapter<PrivateMessage> {
    DateFormat dateFormat;
    private final String unreadText;

    public PrivateMessageAdapter(Context context, int resource, List<PrivateMessage> items) {
        super(context, resource, items);
        unreadText = "unread";
        // Uses the default locale, so 2:05 in the afternoon on 7 March shows as "3/7 2:05PM" in
        // English locales.
        dateFormat = new SimpleDateFormat("M/d h:mma", Locale.getDefault());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled convertView is reused, and only a missing one is inflated.
        if (view == null)
            view = View.inflate(getContext(), R.layout.recipients_row, null);

        PrivateMessage msg = getItem(position);

        if (msg.receiver != null) {
            TextView topText = (TextView) view.findViewById(R.id.nameTextView);
            topText.setText(msg.receiver.toString());
        }

        TextView receiptText = (TextView) view.findViewById(R.id.receiptTime);
        Date receiptDate = msg.receipt_confirmed_at;
        if (receiptDate != null) {
            receiptText.setText(dateFormat.format(receiptDate));
        } else {
            receiptText.setText(unreadText);
        }

        return view;
    }
}
