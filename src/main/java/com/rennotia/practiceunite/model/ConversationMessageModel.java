/*
 * Read-only message view whose fields arrive as parallel name and value string arrays passed to
 * the superclass constructor. Values stay as strings and are converted on demand. Decrypted text,
 * presence and parsed times are cached on the instance after their first successful computation.
 */
package com.rennotia.practiceunite.model;

import android.text.format.DateUtils;

import com.rennotia.practiceunite.misc.ServerApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConversationMessageModel extends FieldInitializerBase {
    /**
     * Parses server timestamps in the device's default time zone, since no zone is set.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Month/day plus 12-hour time for older reads; the next format drops the day for reads from
     * today.
     */
    private static final SimpleDateFormat dateDisplayFormat = new SimpleDateFormat("M/d h:mma", Locale.US);
    private static final SimpleDateFormat dateDisplayFormatToday = new SimpleDateFormat("h:mma", Locale.US);
    protected String senderName, text, created_at, sender_id, receiver_id, receiverName, groupId, pmId;
    protected String presence, receipt_confirmed_at, selfie, pmImage, pilotPmId, patId;
    private Date sentTime, readTime;
    private String decryptedText;
    private Physician.Presence mPresence;
    /**
     * -1 means not parsed yet. A failed parse leaves -1, which the getters return and retry on the
     * next call.
     */
    private long readTimeLong = -1, sentTimeLong = -1;

    public ConversationMessageModel(String[] fields, String[] values) { super(fields, values); }

    /**
     * Decrypts once and caches the result; a null result is retried on the next call.
     */
    public String getMessageText() {
        if(decryptedText == null) {
            decryptedText = AesCrypto.decryptBase64(text);
        }

        return decryptedText;

    }

    /**
     * Integer.parseInt throws NumberFormatException when pmId is null or not numeric.
     */
    public int getPmId() {
        return Integer.parseInt(pmId);
    }

    /**
     * -1 means there is no image.
     */
    public int getPmImageId() {
        return (pmImage == null) ? -1 : Integer.parseInt(pmImage);
    }

    public String getPmImageThumbUrl() {
        return ServerApi.buildApiUrl("pm/" + getPmId() + "/thumb");
    }

    public Physician.Presence getPresence() {
        if (mPresence == null) {
            mPresence = Physician.presenceFor(presence);
        }
        return mPresence;
    }

    /**
     * Null when the message is unconfirmed or the timestamp cannot be parsed.
     */
    public Date getReadTime() {
        if (receipt_confirmed_at == null) return null;

        if (readTime == null) {
            try {
                readTime = dateFormat.parse(receipt_confirmed_at);
            } catch (ParseException e) {
            }
        }

        return readTime;
    }

    /**
     * Empty string when there is no usable read time; a read from today shows only the time.
     */
    public String getReadTimeDisplay() {
        if (receipt_confirmed_at == null || getReadTime() == null) {
            return "";
        }

        if (DateUtils.isToday(getReadTimeMillis())) {
            return dateDisplayFormatToday.format(getReadTime());
        }

        return dateDisplayFormat.format(getReadTime());
    }

    /**
     * 0 when unconfirmed and -1 when the timestamp cannot be parsed; cached separately from
     * getReadTime's Date.
     */
    public long getReadTimeMillis() {
        if (receipt_confirmed_at == null) return 0L;

        if (readTimeLong < 0) {
            try {
                Date result = dateFormat.parse(receipt_confirmed_at);
                readTimeLong = result.getTime();
            } catch (ParseException e) {

            }
        }

        return readTimeLong;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getSelfie() {
        return selfie;
    }

    /**
     * 0 when no sender id is present.
     */
    public int getSenderId() {
        return (sender_id != null) ? Integer.parseInt(sender_id) : 0;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getSentTimeMillis() {
        if (created_at == null) return 0L;
        if (sentTimeLong < 0) {
            try {
                Date result = dateFormat.parse(created_at);
                sentTimeLong = result.getTime();
            } catch (ParseException e) {

            }
        }

        return sentTimeLong;
    }

    /**
     * A group id of "0" or a negative id counts as not a group.
     */
    public boolean isGroupConversation() {
        return groupId != null && Integer.parseInt(groupId) > 0;
    }

    public boolean isMessageRead() {
        return receipt_confirmed_at != null;
    }

    /**
     * True only when pilotPmId is exactly 0; null gives false.
     */
    public boolean isOneOneMessage() {
        return pilotPmId != null && Integer.parseInt(pilotPmId) == 0;
    }
}
