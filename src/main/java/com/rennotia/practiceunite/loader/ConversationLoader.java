/*
 * Loads one conversation's private messages from the local database on a worker thread and turns
 * them into list items for the message adapter. The constructor's Bundle picks the conversation: a
 * patient id, else a physician group id, else a physician id for direct messages, plus an
 * is_ceo_connect flag. loadInBackground builds one raw SQL string and maps each row to a
 * ConversationMessageModel. It then walks the rows oldest first, emitting outgoing and incoming
 * items and at most one unread header.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.os.Bundle;

import com.rennotia.practiceunite.adapter.MessageAdapter.IncomingMessageItem;
import com.rennotia.practiceunite.adapter.MessageAdapter.MessageItem;
import com.rennotia.practiceunite.adapter.MessageAdapter.OutgoingMessageItem;
import com.rennotia.practiceunite.adapter.MessageAdapter.UnreadHeaderItem;
import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.ConversationMessageModel;
import com.rennotia.practiceunite.model.Physician;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConversationLoader extends ResultLoader<List<MessageItem>> {

    /**
     * Filled on the first buildPresence call and reused afterwards, so
     * Physician.getPresenceQuestion is asked once per loader.
     */
    private String presenceFormat = null;
    private Bundle args;
    /**
     * 0 means the id has not been read yet; the logged-in user's id is fetched once per loader and
     * decides which rows count as outgoing.
     */
    private int currentUserId = 0;

    public ConversationLoader(Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    /**
     * Fills the format with the alias and a four-digit hour-minute string; the result is pasted
     * straight into the SQL text as a CASE result expression, so it must form valid SQL.
     */
    private String buildPresence(String alias){
        if(presenceFormat == null) {
            presenceFormat = Physician.getPresenceQuestion();
        }
        // Without the synced localtime (yyyyMMddHHmm) the device clock gives the hour part.
        return String.format(presenceFormat, alias, App.localTime.length() > 8 ? App.localTime.substring(8) : new SimpleDateFormat("HHmm", Locale.US).format(new Date()));
    }

    @Override
    public List<MessageItem> loadInBackground() {

        if(currentUserId == 0){ currentUserId = App.getUserId(getContext()); }

        final String presence = buildPresence("sender");
        // The presence column is set only for messages the current user did not send that belong
        // to a group or patient conversation; every other row gets NULL there.
        String queryStr = "SELECT pm._id as pmId, pm.text, pm.image_id as pmImage, pm.sender_id, pm.receiver_id,"
                + " pm.receipt_confirmed_at, pm.created_at, sender.image as selfie,  pm.patient_id as patId,"
                + " pm.physician_group_id as groupId, pm.pm_group_id as pilotPmId,"
                + " (sender.last_name||' '||sender.first_name) as senderName,"
                + " (receiver.last_name||' '||receiver.first_name) as receiverName,"
                + " (CASE WHEN (pm.sender_id != " + this.currentUserId
                + " AND (pm.physician_group_id > 0 OR pm.patient_id > 0)) THEN " + presence + " END) as presence "
                + " FROM privatemessage pm"
                + " LEFT JOIN physician sender on sender._id = pm.sender_id"
                + " LEFT JOIN physician receiver on receiver._id = pm.receiver_id";

        String whereClause = " WHERE ";
        // Patient and group threads collapse rows sharing a pm_group_id into one; direct threads
        // keep every row, so groupBy is cleared below.
        String groupBy = " GROUP BY pm_group_id";
        // The first positive id wins: patient_id over physician_group_id over physician_id.
        if(args.containsKey("patient_id") && args.getInt("patient_id") > 0) {
            whereClause += "patient_id = " + args.getInt("patient_id");
        } else if(args.containsKey("physician_group_id") && args.getInt("physician_group_id") > 0) {
            whereClause += "physician_group_id = " + args.getInt("physician_group_id");
        } else {
            if (args.containsKey("physician_id") && args.getInt("physician_id") > 0) {
                whereClause += "(sender_id = " + args.getInt("physician_id") + " OR receiver_id = "
                        + args.getInt("physician_id") + ") AND physician_group_id = 0 AND patient_id = 0";
            }
            groupBy = "";
        }
        whereClause += " AND hidden = 0";
        whereClause += " AND is_ceo_connect = " + (args.getBoolean("is_ceo_connect") ? "1" : "0");

        queryStr += whereClause + groupBy + " ORDER BY pm.created_at ASC";
        try {
            GenericRawResults<ConversationMessageModel> rawResult = App.getDatabaseHelper().getPrivateMessageDao().queryRaw(queryStr,
                    new RawRowMapper<ConversationMessageModel>() {
                        public ConversationMessageModel mapRow(String[] columnNames, String[] resultColumns)
                                throws SQLException {
                            return new ConversationMessageModel(columnNames, resultColumns);
                        }
                    });

            List<ConversationMessageModel> rawMessages = rawResult.getResults();
            result = new ArrayList<MessageItem>();
            MessageItem messageItem = null;
            int lastMessageId = -1;
            for(ConversationMessageModel message : rawMessages){

                // Because rows come oldest first, the header lands just before the earliest unread
                // message from someone else; for example, with incoming read, incoming unread,
                // incoming unread, only the second item gets a header.
                if(lastMessageId <= 0 && message.getSenderId() != this.currentUserId && !message.isMessageRead()){
                    lastMessageId = message.getPmId();
                    result.add(new UnreadHeaderItem(message));
                }

                if(message.getSenderId() == this.currentUserId){
                    messageItem = new OutgoingMessageItem(message);
                } else {
                    messageItem = new IncomingMessageItem(message);
                }

                result.add(messageItem);
            }

            return result;
        }catch(Exception ex){
            App.reportError(ConversationLoader.class.getName(), ex, "Error loading conversation");
        }
        return null;
    }
}
