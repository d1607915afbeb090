/*
 * Holds one physician as an ORMLite table row, filled from server JSON by reflection, and opens
 * secure text, consult, referral, message-log or pick flows for it. The start methods record mode,
 * context and flags on the instance, then canSendTo runs its checks in a fixed order; when one
 * applies it shows a dialog whose buttons later call openConversation or the pick listener.
 * Presence is resolved from app-wide tables, a pref for the signed-in user and the do-not-disturb
 * hours, and cached. Listed contact columns are stored encrypted; static helpers build image URLs,
 * open profiles and keep saved locations in prefs.
 */
package com.rennotia.practiceunite.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.rennotia.practiceunite.MDConsultActivity_;
import com.rennotia.practiceunite.MDContactActivity_;
import com.rennotia.practiceunite.MessageLogActivity_;
import com.rennotia.practiceunite.ParticipantsListActivity_;
import com.rennotia.practiceunite.PhysicianProfile_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.NamedItem;
import com.rennotia.practiceunite.util.LinkActions;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Physician extends JsonModelBinder {

    /**
     * Filled lazily from string resources by selfieThumbUrl and selfieFullUrl and then shared by
     * every instance; null means not yet read.
     */
    private static String thumbUrlCache = null;
    private static String fullUrlCache = null;

    /**
     * A presence state with its status key, display label, icon file name and decoded icon;
     * fromKey looks instances up in the app-wide tables, while getPresence and
     * getPresenceOrDefault create an empty one as a fallback.
     */
    public static class Presence implements Serializable {

        public String label = "";
        public String fileName = "";
        public String status = "";
        public Bitmap bitmap;

        /**
         * Reads a JSON array of at least three strings in the order status, label, file name; a
         * shorter or null array leaves all three fields as empty strings and the bitmap null.
         */
        public Presence(JSONArray json) {
            Context ctx = App.getAppContext();
            if (json != null && json.length() >= 3) {
                try {
                    status = (String) json.get(0);
                    label = (String) json.get(1);
                    fileName = (String) json.get(2);
                    if (fileName != null) {
                        // The extension is cut before the drawable lookup, so "busy.png" is
                        // searched as drawable "busy"; a name whose first dot is at index 0 is
                        // kept whole because i must be above zero.
                        int i = fileName.indexOf(".");
                        String fileName_ = fileName;
                        if (i > 0)
                            fileName_ = fileName_.substring(0, i);
                        // getIdentifier returns 0 when no drawable of that name exists in the
                        // package, which sends the lookup on to the app files directory.
                        int id = ctx.getResources().getIdentifier(fileName_, "drawable", ctx.getPackageName());
                        if (id > 0)
                            bitmap = BitmapFactory.decodeResource(ctx.getResources(), id);
                        else {
                            // The file fallback uses the full name with its extension; if neither
                            // source exists the bitmap stays null.
                            File file = new File(App.filesDir, fileName);
                            if (file.exists())
                                bitmap = BitmapFactory.decodeFile(file.getPath());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.reportError("Physician", e, "Unable to init presence from jsonArray.");
                }
            }
        }

        public Presence() {
        }

        /**
         * Searches App.presenceTypes first and App.presenceStates only when the key is absent
         * there; a key found in neither gives null.
         */
        public static Presence fromKey(String key) {
            Presence presence = App.presenceTypes.get(key);
            if (presence == null)
                presence = App.presenceStates.get(key);
            return presence;
        }
    }

    /**
     * Built lazily by getAgencyLocationLines and kept for the life of the object.
     */
    private List<String> agencyLocationLines;

    /**
     * Callback for the PickPhysician mode: onPhysicianPicked receives the chosen physician, which
     * is the covering one when the user continues past a coverage notice, and onDeclined receives
     * this instance when a dialog's negative button is pressed.
     */
    public interface Listener {
        void onPhysicianPicked(Physician physician);

        void onDeclined(Physician physician);
    }

    /**
     * Selects which screen openConversation launches; the label is inserted into the
     * inactive-physician warning, so PM, RECENTS and PickPhysician all read as "secure text".
     */
    private enum Mode {
        CONSULT("consult"), REFERRAL("referral"), PM("secure text"), RECENTS(
                "secure text"), PickPhysician("secure text");
        private String label;

        Mode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Current launch mode, overwritten by each start method and by the RECENTS coverage dialog's
     * Continue button, which switches it to PM.
     */
    private Mode mode = Mode.PM;
    /**
     * Set by start and canSendTo and read later by dialog callbacks to launch screens; transient
     * so Java serialization leaves it out.
     */
    private transient Context context;
    /**
     * Passed on as ceoConnect for PM and RECENTS; set only by startPm and startRecents and kept
     * until the next such call.
     */
    private boolean dialogFlag = false;
    /**
     * Filter index for the RECENTS message log; startRecents does not reset it, so a later
     * startRecents reuses the last index given to startRecentsAt.
     */
    private int recentsIndex = 0;

    /**
     * Set only by pickPhysician and never cleared, so it also receives onDeclined from later start
     * calls on the same instance.
     */
    private Listener pickListener;

    /**
     * Primary key stored in the "_id" column; equals compares only this value.
     */
    @DatabaseField(columnName = "_id", id = true)
    public int id;

    @DatabaseField
    public String last_name;

    @DatabaseField
    public String department;

    @DatabaseField
    public String first_name;

    @DatabaseField
    public String office_address_line1;

    @DatabaseField
    public String office_address_line2;

    @DatabaseField
    public String city;

    @DatabaseField
    public String zip;

    @DatabaseField
    public String image;

    @DatabaseField
    public String office_phone;

    @DatabaseField
    public String preferred_label;

    @DatabaseField
    public String preferred_number;

    @DatabaseField
    public String cell_phone;

    /**
     * Id of the physician covering this one; 0 means not covered.
     */
    @DatabaseField
    public int covering_physician_id;

    /**
     * Raw presence key resolved through App.presenceTypes by getPresence; for the signed-in user
     * it may be replaced by the "my_presence" pref.
     */
    @DatabaseField
    private String presence;

    /**
     * Result of getPresence, reused until setPresence sets it back to null.
     */
    private Presence presenceCache;

    @DatabaseField
    public String specialty;

    @DatabaseField
    public String sub_specialty;

    @DatabaseField
    public String degree;

    @DatabaseField
    public int hospital_id;

    @DatabaseField
    public boolean is_active;

    @DatabaseField
    public String mood;

    @DatabaseField
    public Date created_at;

    @DatabaseField
    public Date updated_at;

    @DatabaseField
    public Date deleted_at;

    /**
     * Do-not-disturb window bounds kept as strings and parsed as whole hours when presence is
     * checked.
     */
    @DatabaseField
    private String dndintervalstart;

    @DatabaseField
    private String dndintervalend;

    @DatabaseField
    public int badge_count;

    /**
     * Values above 1 make the open methods show a participants list instead of a physician
     * profile.
     */
    @DatabaseField
    public int contact_type;

    @DatabaseField
    public boolean allow_cloak_call;

    @DatabaseField
    public boolean urgent_visits_accepted;

    @DatabaseField
    public String agency;

    /**
     * getAgencyLocationCount counts its comma-separated entries, while the location methods only
     * test it for null and load rows with a join query on this physician's id.
     */
    @DatabaseField
    public String agency_locations;

    /**
     * Filled on the first getCoveringPhysician call and not cleared when covering_physician_id
     * changes.
     */
    private Physician coveringPhysicianCache;

    @ForeignCollectionField
    public ForeignCollection<Consult> sent_consults;

    @ForeignCollectionField
    public ForeignCollection<Consult> received_consults;

    @ForeignCollectionField
    public ForeignCollection<PrivateMessage> sent_messages;

    @ForeignCollectionField
    public ForeignCollection<PrivateMessage> received_messages;

    @ForeignCollectionField
    public ForeignCollection<SpecialInterest> special_interests;

    @DatabaseField
    public String npi_number;
    @DatabaseField
    public boolean cell_phone_hidden;

    /**
     * Names of the String columns that updateFromJson encrypts before storing; getSubtitle
     * decrypts zip when showing it.
     */
    private static final Set<String> encryptedFieldNames;

    static {
        encryptedFieldNames = new HashSet<String>(Arrays.asList("office_address_line1", "office_address_line2",
            "city", "zip", "office_phone", "cell_phone", "preferred_label", "preferred_number"));
    }

    /**
     * Reads the format string once from resources and keeps it in the static cache; it is
     * formatted with the server URL, the id and the image key.
     */
    private static String selfieFullUrl() {
        if (fullUrlCache == null) {
            fullUrlCache = App.getAppContext().getString(R.string.selfie_full_url);
        }
        return fullUrlCache;
    }

    private static String selfieThumbUrl() {
        if (thumbUrlCache == null) {
            thumbUrlCache = App.getAppContext().getString(R.string.selfie_thumb_url);
        }
        return thumbUrlCache;
    }

    /**
     * Reads a boolean pref that defaults to false when unset.
     */
    public static boolean shouldDisplayAdditionalContact() {
        return App.getBooleanPref("Mobile_DisplayAdditionalContact", false, App.getAppContext());
    }

    /**
     * Launches the screen for the current mode with the stored context; the argument may be this
     * physician or its covering physician, depending on which dialog button led here.
     */
    private void openConversation(Physician physician) {
        switch (mode) {
            case PM:
                // ceoConnect carries dialogFlag as given to startPm or startRecents.
                MDContactActivity_.intent(context).physicianId(physician.id).
                        ceoConnect(dialogFlag).start();
                break;
            case CONSULT:
                MDConsultActivity_.intent(context).physicianId(physician.id).start();
                break;
            case REFERRAL:
                // A referral reuses the consult screen with consult type 3.
                MDConsultActivity_.intent(context).physicianId(physician.id).consultType(3).start();
                break;
            case RECENTS:
                // Opens the message log filtered by recentsIndex.
                MessageLogActivity_.intent(context).physicianId(
                        physician.id).ceoConnect(dialogFlag).filterId(
                        recentsIndex).start();
                break;
            // No screen is launched in this mode; the choice is only handed to the listener, if
            // any.
            case PickPhysician:
                if (pickListener != null)
                    pickListener.onPhysicianPicked(physician);
                break;
        }
    }

    /**
     * Stores the location as JSON under "location" plus the user id; a null location or an id of 0
     * or less is ignored, and a failure is reported rather than thrown.
     */
    public static void saveUserLocation(NamedItem loc, int userId) {
        if (loc != null && userId > 0) {
            try {
                App.setPref("location" + userId, loc.toJson(),
                        App.getAppContext());
            } catch (Exception e) {
                App.reportError("Physician", e, "Error saving user location to prefs");
                Log.e("Physician", e.getMessage());
            }
        }
    }

    /**
     * Shared entry of the start methods: records mode and context, and opens the conversation at
     * once only when canSendTo finds nothing to warn about; otherwise the dialog it shows decides
     * later.
     */
    private void start(Context ctx, Mode mode_) {
        mode = mode_;
        context = ctx;

        if (canSendTo(ctx)) {
            openConversation(this);
        }
    }

    /**
     * Runs four checks in order (self, inactive, unavailable or DND, covered) and stops at the
     * first that applies by showing its dialog and returning false. The dialogs answer later:
     * Continue buttons call openConversation from their callbacks, Cancel or Ok buttons call the
     * pick listener's onDeclined. Returns true only when no check applies.
     */
    private boolean canSendTo(Context ctx) {
        // A null argument falls back to the context stored earlier.
        if (ctx == null)
            ctx = context;
        context = ctx;

        // Sending to oneself is refused outright; the only button declines.
        if (isCurrentUser(context)) {
            App.showConfirmDialog(context, "Alert", "You cannot send to yourself", null, "Ok", null, new App.NegativeClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (pickListener != null) {
                        pickListener.onDeclined(Physician.this);
                    }
                }
            });

            return false;
        }

        // Inactive physicians can still be contacted after confirmation; the bold name is followed
        // by a mode-specific warning such as "Your consult may not be read in time."
        if (!is_active) {
            SpannableString title = new SpannableString(toString());
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);

            SpannableString msg = new SpannableString(TextUtils.concat(title,
                    " is inactive. An invite will be sent to the user. Your " + mode.getLabel() + " may not be read in time."));

            App.showConfirmDialog(context,
                "Physician is Inactive",
                msg,
                "Continue",
                "Cancel", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openConversation(Physician.this);
                    }
                }, new App.NegativeClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (pickListener != null) {
                            pickListener.onDeclined(Physician.this);
                        }
                    }
                });

            return false;
        }

        // getPresence has already turned DND outside its hour window into active and a covered
        // physician into covered, so only in-window DND or unavailable reaches this warning.
        Presence p = getPresence();
        if (p.status.equals(App.presenceDnd) ||
                p.status.equals(App.presenceUnavailable)) {
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            SpannableStringBuilder msg = new SpannableStringBuilder();
            msg.append(toString()).setSpan(bold, 0, msg.length(), 0);

            msg.append(" is currently unavailable");

            // For DND the bold hour range is added, e.g. bounds "22" and "6" give " between 22H -
            // 6H".
            if (p.status.equals(App.presenceDnd)) {
                int start = msg.length();
                msg.append(" between ").append(dndintervalstart).append(
                        "H - ").append(dndintervalend).append("H").setSpan(
                        bold, start, msg.length(), 0);
            }

            msg.append(
                    ". You may not get responses in a timely manner.");

            // A non-empty mood text is appended in italics after a blank line.
            if (mood != null && mood.length() > 0) {
                msg.append("\n\n");
                int start = msg.length();
                msg.append(mood).setSpan(new StyleSpan(Typeface.ITALIC), start, msg.length(), 0);
            }

            App.showConfirmDialog(context, toString()
                + " is unavailable", msg, "Continue",
                    "Cancel", new App.PositiveClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openConversation(Physician.this);
                        }
                    }, new App.NegativeClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pickListener != null) {
                                pickListener.onDeclined(Physician.this);
                            }
                        }
                    });

            return false;
        } else if (covering_physician_id != 0) {
            // When the signed-in user is the coverer, no conversation with a covering physician is
            // offered; in RECENTS mode the user may still view this physician's messages.
            if (covering_physician_id == App.getUserId(context)) {
                SpannableString physician = new SpannableString(toString());
                physician.setSpan(new StyleSpan(Typeface.BOLD), 0, physician.length(), 0);

                if (mode == Mode.RECENTS) {
                    App.showConfirmDialog(context, "Alert", new SpannableString(TextUtils.concat("You are covering for ", physician)), "View Messages", "Cancel", new App.PositiveClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openConversation(Physician.this);
                        }
                    }, new App.NegativeClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pickListener != null) {
                                pickListener.onDeclined(Physician.this);
                            }
                        }
                    });
                } else {
                    App.showConfirmDialog(context, "Alert", new SpannableString(TextUtils.concat("You are covering for ", physician)), null, "Ok", null, new App.NegativeClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pickListener != null) {
                                pickListener.onDeclined(Physician.this);
                            }
                        }
                    });
                }

                return false;
            }
            try {
                // Looks up the covering physician in the local database first.
                final Physician p_ = App.getDatabaseHelper()
                        .getPhysicianDao().queryForId(covering_physician_id);
                final Physician physician;
                // If the covering physician is not stored locally, a background task downloads it
                // while the dialog goes ahead with a placeholder holding only the id and the
                // default names, so the message then shows "Unknown, Unknown".
                if (p_ == null) {
                    AsyncTask.execute(new Runnable() {

                        @Override
                        public void run() {
                            JSONArray ids = new JSONArray();
                            ids.put(covering_physician_id);
                            try {
                                LinkActions.fetchUsers(ids);
                                App.showErrorToast("User downloaded", App
                                        .getAppContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The launching cases of openConversation use only the id; in PickPhysician
                    // mode the listener receives this placeholder object itself.
                    physician = new Physician();
                    physician.id = covering_physician_id;
                } else {
                    physician = p_;
                }
                SpannableString title = new SpannableString(physician
                        .toString());
                title.setSpan(new StyleSpan(Typeface.BOLD), 0, title
                        .length(), 0);
                SpannableString msg = new SpannableString(TextUtils
                        .concat("I am currently being covered by ",
                                title,
                                ". Any secure texts and/or consults sent to me will be forwarded to this covering provider."));
                // In PM, CONSULT and REFERRAL modes Continue opens the conversation with the
                // covering physician, and cancelling calls no listener.
                if (mode == Mode.PM) {
                    App.showPositiveDialog(context,
                            "Provider is Covered",
                            msg,
                            "Continue", "Cancel",
                            new App.PositiveClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openConversation(physician);
                                }
                            });
                } else if (mode == Mode.CONSULT || mode == Mode.REFERRAL) {
                    App.showPositiveDialog(context, "Alert", msg, "Continue", "Cancel", new App.PositiveClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openConversation(physician);
                        }
                    });
                } else if (mode == Mode.RECENTS) {
                    new AlertDialog.Builder(context)
                            .setTitle("Alert");
                    App.showNeutralDialog(context,
                            "Alert",
                            msg,
                            "Continue",
                            "Cancel",
                            "View Messages",
                            new App.PositiveClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Continue switches to secure-text mode before messaging the
                                    // covering physician, and the mode change stays on this
                                    // instance for later calls.
                                    mode = Mode.PM;
                                    openConversation(physician);
                                }
                            },
                            new App.NeutralClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // View Messages keeps RECENTS mode and opens this physician's
                                    // own message log.
                                    openConversation(Physician.this);
                                }
                            });
                } else if (mode == Mode.PickPhysician) {
                    // Continue hands the covering physician, not this one, to onPhysicianPicked.
                    App.showConfirmDialog(context, "Alert", msg, "Continue", "Cancel", new App.PositiveClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openConversation(physician);
                        }
                    }, new App.NegativeClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pickListener != null) {
                                pickListener.onDeclined(Physician.this);
                            }
                        }
                    });
                }

                // Returns false even though Continue may still open the conversation, because
                // opening is left to the dialog.
                return false;
            } catch (Exception e) {
                // Any failure, such as a database error in the lookup, ends with an error toast
                // and no dialog.
                App.showErrorToast("Error", context);
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the pref written by saveUserLocation; ids of 0 or less are ignored.
     */
    public static void clearUserLocation(int userId) {
        if (userId > 0)
            App.removePref("location" + userId, App.getAppContext());
    }


    /**
     * Opens the profile of a locally stored physician; an unknown id or a database error does
     * nothing beyond the printed trace.
     */
    public static void openPhysicianById(Context ctx, int physician_id) {
        try {
            Physician p = App.getDatabaseHelper().getPhysicianDao().queryForId(physician_id);
            if (p == null) {
                return;
            }
            p.openProfile(ctx, false);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the screen the same way as openProfile but from ids alone, and does nothing for
     * physician ids of 0 or less.
     */
    public static void openParticipantsOrProfile(Context context, int contact_type, int physician_id) {
        if (physician_id <= 0) {
            return;
        }
        if (contact_type > 1) {
            ParticipantsListActivity_.createIntentBuilder(context).contactId(physician_id).start();
        } else {
            PhysicianProfile_.newProfileBuilder(context).physicianId(physician_id).start();
        }
    }

    /**
     * Returns the thumbnail location for the given user and image key,
     * or the placeholder drawable when either is missing.
     */
    public static String buildThumbnailUrl(int id, String hashKey) {
        // The placeholder is returned for a null or empty key and for an id of 0 or less.
        if (hashKey == null || (hashKey.length() == 0) || id <= 0) {
            return "drawable://2131231048";
        }
        // The format string takes the server URL, the id and the key in that order.
        return String.format(selfieThumbUrl(), App.getServerUrl(), id, hashKey);
    }



    public static Presence presenceFor(String key) {
        return Presence.fromKey(key);
    }

    /**
     * Maps a raw status plus coverage and DND hours to a presence without needing an instance.
     * Precedence: empty status, then coverage, then active, unavailable and DND compared
     * case-insensitively, then a direct lookup of the status as given.
     */
    public static Presence presenceFromStatus(String status, final int local, final int coveringPhysicianId, final String dndIntervalStart, final String dndIntervalEnd) {
        // A null or empty status counts as active only when local is 1; otherwise the result is
        // null.
        if (status == null || status.length() == 0) {
            if (local == 1)
                return Presence.fromKey(App.presenceActive);
            return null;
        }
        // Coverage outranks every non-empty status, so an unavailable physician with covering id
        // 12 is reported as covered.
        if (coveringPhysicianId > 0)
            return Presence.fromKey(App.presenceCovered);

        if (status.equalsIgnoreCase(App.presenceActive))
            return Presence.fromKey(App.presenceActive);

        if (status.equalsIgnoreCase(App.presenceUnavailable))
            return Presence.fromKey(App.presenceUnavailable);

        if (status.equalsIgnoreCase(App.presenceDnd)) {
            // take DND interval into account
            String localTime = App.localTime;

            // The hour check runs only when the shared local time string has exactly 12 characters
            // and both bounds are present; otherwise DND is returned as is, and non-numeric text
            // here throws NumberFormatException to the caller.
            if (localTime.length() == 12 && dndIntervalStart != null && dndIntervalEnd != null) {
                // The characters from index 8 to the end are taken as the local value compared
                // with the hour bounds.
                int hour_local = Integer.parseInt(localTime.substring(8));
                int hour_dndisStart = Integer.parseInt(dndIntervalStart);
                int hour_dndisEnd = Integer.parseInt(dndIntervalEnd);
                // Both bounds are inclusive: a window of 9 to 17 covers 9 through 17; a window of
                // 22 to 6 wraps past midnight, so 23 and 3 are DND and 12 is not; equal bounds
                // match neither case, so the status becomes active.
                boolean isDnd = ((hour_dndisEnd > hour_dndisStart)
                        && hour_local >= hour_dndisStart && (hour_local <= hour_dndisEnd))
                        || ((hour_dndisEnd < hour_dndisStart) && ((hour_local >= hour_dndisStart) || (hour_local <= hour_dndisEnd)));
                if (!isDnd) { // it is not DND
                    return Presence.fromKey(App.presenceActive);
                }
            }
            // DND
            return Presence.fromKey(App.presenceDnd);
        }

        // Other statuses are looked up with their original case and may give null.
        return Presence.fromKey(status);
    }

    public static String getPresenceQuestion() {
        return App.getAppContext().getString(R.string.phy_pres_q);
    }

    /**
     * Joins the non-empty department and specialty with ", "; both empty gives an empty string.
     */
    public String getDepartmentAndSpecialty() {
        List<String> pieces = new ArrayList<String>();
        if (!TextUtils.isEmpty(department))
            pieces.add(department);
        if (!TextUtils.isEmpty(specialty))
            pieces.add(specialty);
        return TextUtils.join(", ", pieces);
    }

    /**
     * An empty agency is returned as null, so callers test only for null.
     */
    public String getAgency() {
        if (TextUtils.isEmpty(agency))
            return null;
        return agency;
    }

    /**
     * Only the id is compared with the signed-in user's id.
     */
    public boolean isCurrentUser(Context ctx) {
        int uid = App.getUserId(ctx);
        return id == uid;
    }

    /**
     * zip is held encrypted, so it is decrypted for display; the default empty zip skips
     * decryption, and a null specialty with an empty zip gives "".
     */
    public String getSubtitle() {
        if (specialty != null) {
            if (zip != null && zip.length() > 0)
                return specialty + ", ZIP: " + AesCrypto.decryptBase64(zip);
            else
                return specialty;
        } else if (zip != null && zip.length() > 0) {
            return "ZIP: " + AesCrypto.decryptBase64(zip);
        } else {
            return "";
        }
    }

    /**
     * Sets the pick listener before starting, so the checks in canSendTo can report a decline to
     * it.
     */
    public void pickPhysician(Context ctx, Listener l) {
        mode = Mode.PickPhysician;
        pickListener = l;
        start(ctx, mode);
    }

    public void startConsult(Context ctx) {
        mode = Mode.CONSULT;
        start(ctx, mode);
    }

    public void startReferral(Context ctx) {
        mode = Mode.REFERRAL;
        start(ctx, mode);
    }

    /**
     * The flag is stored before start because openConversation reads it, possibly later from a
     * dialog callback.
     */
    public void startPm(Context ctx, boolean dialogFlag) {
        mode = Mode.PM;
        this.dialogFlag = dialogFlag;
        start(ctx, mode);
    }

    public void setDndIntervalEnd(String dndintervalend) {
        this.dndintervalend = dndintervalend;

    }

    public void setDndIntervalStart(String dndintervalstart) {
        this.dndintervalstart = dndintervalstart;
    }

    /**
     * The pref is shared, not keyed by id; getPresence applies it only to the physician whose id
     * is the signed-in user's.
     */
    public void setPresence(String presence) {
        this.presence = presence;
        // Also saved to the shared "my_presence" pref, which getPresence prefers over the signed-in
        // user's column.
        App.setStringPref("my_presence", this.presence, App.getAppContext());
        // Clearing the cache makes the next getPresence resolve the new key.
        presenceCache = null;
    }

    /**
     * These defaults show up when a covering physician is missing locally: "Unknown" names, id 0
     * and inactive; zip is empty so getSubtitle skips decryption.
     */
    public Physician() {
        last_name = "Unknown";
        first_name = "Unknown";
        id = 0;
        is_active = false;
        zip = "";
    }

    /**
     * Starts from Java field defaults rather than the no-argument constructor's values, so names
     * absent from the JSON stay null.
     */
    public Physician(JSONObject json) {
        updateFromJson(json);
    }

    /**
     * Last name followed by the first initial, e.g. "Roe" and "Ann" give "Roe, A"; a null or empty
     * first name gives the last name alone.
     */
    public String getShortName() {
        String name = last_name;
        if ((first_name != null) && (!first_name.isEmpty()))
            name += ", " + first_name.substring(0, 1);
        return name;
    }

    /**
     * Returns the same fixed value for every instance, which stays consistent with equals since
     * equal ids always share it.
     */
    @Override
    public int hashCode() {
        int hc = 42;
        return hc;
    }

    /**
     * Like startPm but for the message log; recentsIndex keeps whatever value was set earlier.
     */
    public void startRecents(Context ctx, boolean dialogFlag) {
        mode = Mode.RECENTS;
        this.dialogFlag = dialogFlag;
        start(ctx, mode);
    }

    /**
     * Stores the filter index before starting, since openConversation reads it when the RECENTS
     * screen opens.
     */
    public void startRecentsAt(Context ctx, boolean dialogFlag,
                               int recentsIndex) {
        this.recentsIndex = recentsIndex;
        startRecents(ctx, dialogFlag);
    }

    /**
     * Two physicians are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof Physician) {
            return ((Physician) o).id == this.id;
        }
        return false;
    }

    public void open(Context ctx) {
        openProfile(ctx, false);
    }

    /**
     * contact_type above 1 opens a participants list for this id, otherwise the physician profile
     * screen.
     */
    public void openProfile(Context ctx, boolean dialog) {

        if (contact_type > 1) {
            ParticipantsListActivity_.createIntentBuilder(ctx).contactId(this.id).start();
        } else {
            PhysicianProfile_.newProfileBuilder(ctx).physicianId(this.id)
                    .start();
        }

    }

    /**
     * Copies JSON values into the fields of the same name; contact fields are stored encrypted.
     */
    public void updateFromJson(JSONObject json) {
        // Each JSON key is matched to a field of the same name, and that field's type picks how
        // the value is read; JSON nulls leave the field unchanged.
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String k = i.next();
            try {
                // getDeclaredField finds only fields declared directly in Physician; a key with no
                // such field throws and is skipped by the empty catch, as is any value that cannot
                // be read as the field's type.
                Field field = Physician.class.getDeclaredField(k);
                if (field.getType().isAssignableFrom(int.class)) {
                    if (!json.isNull(k))
                        field.setInt(this, json.getInt(k));
                } else if (field.getType().isAssignableFrom(boolean.class)) {
                    // Booleans may arrive as numbers, where only 1 means true, e.g. 1 gives true
                    // while 0 or 2 give false.
                    if (!json.isNull(k))
                        if (json.get(k) instanceof Integer)
                            field.setBoolean(this, 1 == json.getInt(k));
                        else
                            field.setBoolean(this, json.getBoolean(k));
                } else if (field.getType().isAssignableFrom(String.class)) {
                    if (!json.isNull(k)) {
                        // Listed contact fields are stored as returned by AesCrypto.encryptBase64,
                        // not as the plain text received.
                        if (encryptedFieldNames.contains(k))
                            field.set(this, AesCrypto.encryptBase64(json.getString(k)));
                        else
                            field.set(this, json.getString(k));
                    }
                } else if (field.getType().isAssignableFrom(float.class)) {
                    if (!json.isNull(k))
                        field.setFloat(this, (float) json.getDouble(k));
                } else if (field.getType().isAssignableFrom(Date.class)) {
                    if (!json.isNull(k)) {
                        // Dates are parsed in UTC with the pattern "yyyy-MM-dd kk:mm:ss", where kk
                        // is the hour of day from 1 to 24; text in another layout throws and
                        // leaves the field unchanged.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd kk:mm:ss", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = dateFormat.parse(json.getString(k));

                        field.set(this, date);
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Counts comma-separated entries, e.g. "4,9,12" gives 3; null gives 0, and an empty string
     * also gives 0 because TextUtils.split returns an empty array for it.
     */
    public int getAgencyLocationCount() {
        if (agency_locations != null)
            return TextUtils.split(agency_locations, ",").length;

        return 0;
    }

    /**
     * Fills the list once from the join query; while it stays empty each call queries again, and
     * once filled it is returned unchanged even if the locations change.
     */
    public List<String> getAgencyLocationLines() {
        if (agencyLocationLines == null)
            agencyLocationLines = new ArrayList<String>();
        if (agency_locations != null && agencyLocationLines.size() == 0) {
            try {
                // The join picks address, city, state and zip of every location linked to this
                // physician, with the id bound as a query parameter.
                String sql = "SELECT al.office_address_line1,al.city,al.state,al.zip from agencylocation al JOIN physicianagencylocation pal ON pal.agency_location_id = al.id WHERE pal.physician_id = ?";
                List<String[]> results = App.getDatabaseHelper().getAgencyLocationDao()
                        .queryRaw(sql, String.valueOf(this.id)).getResults();
                for (int i = 0, l = results.size(); i < l; i++) {
                    List<String> locLine = new ArrayList<String>();
                    if (!TextUtils.isEmpty(results.get(i)[0]))
                        locLine.add(results.get(i)[0]);
                    if (!TextUtils.isEmpty(results.get(i)[1]))
                        locLine.add(results.get(i)[1]);
                    if (!TextUtils.isEmpty(results.get(i)[2]))
                        locLine.add(results.get(i)[2]);
                    if (!TextUtils.isEmpty(results.get(i)[3]))
                        locLine.add(results.get(i)[3]);
                    // A row with all four columns empty still yields a line, so there is one line
                    // per row.
                    if (locLine.size() == 0)
                        locLine.add("No information available");
                    // Each line starts with a bullet and joins the non-empty parts, e.g. "1 Oak
                    // St", an empty city, "NY" and "10001" give "• 1 Oak St, NY, 10001".
                    agencyLocationLines.add("\u2022 " + TextUtils.join(", ", locLine));
                }
            } catch (Exception e) {
                // Errors are reported and the list built so far is still returned.
                App.reportError(Physician.class.getName(), e, e.getLocalizedMessage());
            }
        }
        return agencyLocationLines;
    }

    /**
     * Returns null for a covering id of 0, when no row exists, or on a database error; a missing
     * row is not cached, so later calls query again.
     */
    public Physician getCoveringPhysician() {
        if (covering_physician_id == 0)
            return null;
        if (coveringPhysicianCache == null) {
            try {
                coveringPhysicianCache = App.getDatabaseHelper().getPhysicianDao().queryForId(covering_physician_id);
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }
        return coveringPhysicianCache;
    }

    public String getDndIntervalEnd() {
        return this.dndintervalend;
    }

    public String getDndIntervalStart() {
        return this.dndintervalstart;
    }

    /**
     * Same placeholder rule as getThumbImageUrl but with the full-size format string; unlike
     * buildThumbnailUrl the id is not checked.
     */
    public String getFullImageUrl() {
        if (image == null || image.length() == 0) {
            return "drawable://2131231048";
        }

        return String.format(selfieFullUrl(), App.getServerUrl(), id, image);
    }

    /**
     * Formats the thumbnail URL from this physician's id and image key.
     */
    public String getThumbImageUrl() {
        if (image == null || image.length() == 0) {
            return "drawable://2131231048";
        }

        return String.format(selfieThumbUrl(), App.getServerUrl(), id, image);
    }

    /**
     * Reads the location saved under this physician's id; returns null when nothing is saved and
     * throws JSONException when the stored text is not valid JSON.
     */
    public NamedItem getSavedLocation() throws JSONException {
        String json = App.getStringPref("location" + id, null,
                App.getAppContext());
        if (json != null)
            return NamedItem.fromJson(new JSONObject(json));
        return null;
    }

    /**
     * Display name as "last, first [degree]", e.g. "Roe, Ann [MD]"; a missing first name or degree
     * drops that part. canSendTo uses it as the bold name in its dialogs.
     */
    @Override
    public String toString() {
        String name = last_name;
        if ((first_name != null) && (!first_name.isEmpty()))
            name += ", " + first_name;

        if (degree != null && (!degree.isEmpty()))
            name += " [" + degree + "]";

        return name;
    }

    /**
     * Resolves the presence once and caches it. A key missing from App.presenceTypes falls back to
     * covered or active for active physicians and to an empty presence otherwise, returned at once
     * without the later checks. A found presence becomes covered when a covering id is set, and
     * DND becomes active outside the hour window; since results are cached, later calls start from
     * the converted value until setPresence clears it.
     */
    @SuppressLint("SimpleDateFormat")
    public Presence getPresence() {
        if (presenceCache == null) {
            // A non-empty "my_presence" pref overrides the stored column of the signed-in user.
            String presence_ = App.getStringPref("my_presence", "", App.getAppContext());
            if (presence_ != null && presence_.length() > 0 && id == App.getUserId(App.getAppContext()))
                this.presence = presence_;

            // Only presenceTypes is searched here, not presenceStates as in Presence.fromKey.
            presenceCache = App.presenceTypes.get(presence);
        }
        if (presenceCache == null) {
            presenceCache = new Presence();
            if (is_active) {
                if (covering_physician_id != 0)
                    presenceCache = Presence.fromKey(App.presenceCovered);
                else
                    presenceCache = Presence.fromKey(App.presenceActive);
            }
            return presenceCache;
        } else if (covering_physician_id > 0 && !presenceCache.status.equals(App.presenceCovered)) { // convert to covered
            presenceCache = Presence.fromKey(App.presenceCovered);
        } else if (presenceCache.status.equals(App.presenceDnd)) {
            // take DND interval into account

            int hour_local;
            int hour_dndisStart;
            int hour_dndisEnd;

            try {
                String lcTime = App.localTime;
                // Without a 12-character local time or both bounds, DND is kept as is.
                if (lcTime.length() == 12 && getDndIntervalEnd() != null && getDndIntervalStart() != null) {
                    hour_local = Integer.parseInt(lcTime.substring(8));
                    hour_dndisStart = Integer.parseInt(getDndIntervalStart());
                    hour_dndisEnd = Integer.parseInt(getDndIntervalEnd());
                    boolean isDnd = ((hour_dndisEnd > hour_dndisStart) && hour_local >= hour_dndisStart && (hour_local <= hour_dndisEnd))
                            || ((hour_dndisEnd < hour_dndisStart) && ((hour_local >= hour_dndisStart) || (hour_local <= hour_dndisEnd)));
                    // The window test matches presenceFromStatus, e.g. bounds 9 and 17 with a
                    // local value of 18 give active.
                    if (!isDnd) { // it is not DND
                        presenceCache = Presence.fromKey(App.presenceActive);
                    }
                }
            } catch (Exception e) {
                // no DND, return active
                presenceCache = Presence.fromKey(App.presenceActive);
            }
        }
        return presenceCache;
    }

    /**
     * Uncached variant that ignores the pref override and, for found keys, the coverage and DND
     * conversions. An unknown key gives covered or active for active physicians and otherwise an
     * empty presence whose status is set to App.presenceOnline.
     */
    public Presence getPresenceOrDefault() {
        Presence result = App.presenceTypes.get(presence);
        if (result == null) {
            result = new Presence();
            if (is_active) {
                if (covering_physician_id != 0)
                    result = Presence.fromKey(App.presenceCovered);
                else
                    result = Presence.fromKey(App.presenceActive);
            } else {
                result.status = App.presenceOnline;
            }
        }
        return result;
    }

    /**
     * Runs the same join limited to rows flagged primary_location = 1 and returns the first row's
     * non-empty parts joined by ", ". Gives null when agency_locations is null, no row matches or
     * the query fails, and "" when the row's columns are all empty, since no placeholder line is
     * added here.
     */
    public String getPrimaryLocation() {
        String loc = null;
        if (agency_locations != null) {
            try {
                String sql = "SELECT al.office_address_line1,al.city,al.state,al.zip from agencylocation al JOIN physicianagencylocation pal ON pal.agency_location_id = al.id WHERE pal.primary_location = 1 AND pal.physician_id = ?";
                List<String[]> results = App.getDatabaseHelper().getAgencyLocationDao()
                        .queryRaw(sql, String.valueOf(this.id)).getResults();
                for (int i = 0, l = results.size(); i < l; i++) {
                    List<String> locLine = new ArrayList<String>();
                    if (!TextUtils.isEmpty(results.get(i)[0]))
                        locLine.add(results.get(i)[0]);
                    if (!TextUtils.isEmpty(results.get(i)[1]))
                        locLine.add(results.get(i)[1]);
                    if (!TextUtils.isEmpty(results.get(i)[2]))
                        locLine.add(results.get(i)[2]);
                    if (!TextUtils.isEmpty(results.get(i)[3]))
                        locLine.add(results.get(i)[3]);
                    loc = TextUtils.join(", ", locLine);
                    break; // we just take the first one
                }
            } catch (Exception e) {
                App.reportError(Physician.class.getName(), e, e.getLocalizedMessage());
            }
        }
        return loc;
    }
}
