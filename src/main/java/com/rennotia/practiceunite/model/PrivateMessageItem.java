/*
 * Wraps one PrivateMessage for display in the message list, telling group, patient and direct
 * messages apart by which id is positive. Name, decrypted text and privilege bits are worked out
 * on first use and cached in fields. The avatar URL and counterpart are looked up again on each
 * call.
 */
package com.rennotia.practiceunite.model;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An item in PrivateMessages list
 */
public class PrivateMessageItem {
    public PrivateMessage message;

    protected String imageUrl;
    private String text;

    private String cachedName;
    private int groupIdCache = -1;
    /**
     * -1 marks the value as not yet resolved.
     */
    private int privilegesCache = -1;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Read from resources when the class loads, so the App context must already exist; the format
     * takes the server URL, the counterpart id and the image name in that order.
     */
    private static String avatarUrlFormat = App.getAppContext().getString(R.string.selfie_thumb_url);

    private int resolvePrivileges()
    {
        // When neither a group nor a patient record is found, the cache stays -1 and the lookup
        // runs again on the next call.
        if (privilegesCache < 0) {
            if (isGroupMessage() && message.getPhysicianGroup() != null) {
                privilegesCache = message.getPhysicianGroup().privs;
            } else if (isPatientMessage() && message.getPatient() != null) {
                privilegesCache = message.getPatient().getPrivs();
            }
        }

        return privilegesCache;
    }

    public String getName() {
        if (isPatientMessage()) {
            if (cachedName != null)
                return cachedName;

            // Assumes a patient record exists for a patient message; decryptFields supplies
            // readable first and last names.
            Patient decryptedPatient = message.getPatient().decryptFields();
            cachedName = decryptedPatient.first_name + " " + decryptedPatient.last_name;

            return cachedName;
        }

        return "";
    }

    public boolean isGroupMessage() {
        return message.physician_group_id > 0;
    }

    public boolean isMuted()
    {
        if (isGroupMessage()) {
            if (message.getPhysicianGroup() != null) {
                return message.getPhysicianGroup().muted;
            }
        }
        if (isPatientMessage()) {
            if (message.getPatient() != null) {
                return message.getPatient().muted;
            }
        }

        return false;
    }

    public boolean isPatientMessage() {
        return message.patient_id > 0;
    }

    public String getText() {
        // Decrypted once; decryptBase64 hands back the stored text unchanged when it cannot
        // decrypt it.
        if (text == null)
            text = AesCrypto.decryptBase64(message.text);

        return text;
    }

    public Physician getCounterpart() {
        int myId = App.getUserId(App.getAppContext());

        // For a message the current user sent, the counterpart is the assigned physician;
        // otherwise it falls back to the physician record.
        if (message.sender.id == myId && message.getAssignedPhysician() != null) {
            return message.getAssignedPhysician();
        } else if (message.getPhysicianRecord() != null) {
            return message.getPhysicianRecord();
        } else {
            return null;
        }
    }

    public Physician.Presence getCounterpartData()
    {
        Physician counterpart = getCounterpart();
        return counterpart != null ? counterpart.getPresence() : null;
    }

    public String getAvatarUrl() {
        if (isPatientMessage()) {
            return "drawable://" + R.drawable.icon_patient_marker;
        }
        if (isGroupMessage()) {
            return "drawable://" + R.drawable.icon_practice_picture;
        }

        imageUrl = getCounterpart() != null ? getCounterpart().image : null;

        if (imageUrl == null || imageUrl.length() == 0) {
            return "drawable://" + R.drawable.icon_doctor_picture;
        }

        return String.format(avatarUrlFormat, App.getServerUrl(), String.valueOf(getCounterpart().id), imageUrl);
    }

    public String getSenderName() {
        Physician senderOfThisMessage = message.getPhysicianRecord();

        if (senderOfThisMessage == null)
            return "";

        return senderOfThisMessage.first_name + " " + senderOfThisMessage.last_name;
    }

    public int getTimeValue() {
        return (int) message.getSyncStamp();
    }

    public int getRecipientId() {
        // For a direct message the sender's id is returned.
        if (isGroupMessage()) {
            return message.physician_group_id;
        } else if (isPatientMessage()) {
            return message.patient_id;
        } else {
            return message.sender.id;
        }
    }

    @Override
    public String toString()
    {
        return "";
    }

    public boolean hasPrivilegeBitOne()
    {
        // Unresolved privileges (-1) and 0 both give false; for example privs 5 has the lowest bit
        // set and gives true, while 4 gives false.
        return resolvePrivileges() > 0 && (resolvePrivileges() & 0x01) == 1;
    }
}
