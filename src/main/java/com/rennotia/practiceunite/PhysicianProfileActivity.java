/*
 * Shows one physician's profile, identified by an id passed in the intent. The record is read from
 * the local database; if it is missing, it is fetched from the server on a background thread and
 * read again. showPhysician then fills every view with presence, decrypted contact numbers,
 * address, insurance plans and interests. It also sets the physician, canConsult and canReferral
 * fields that the menu and action handlers read. Calls go through startCall, which asks whether to
 * call the covering or the covered physician when coverage exists, then either lists contact
 * options or dials the cell or office number. The follow menu item's title comes from followState,
 * which network callbacks update, and toggleFollow reads that title to choose which follow request
 * to send.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.TextLinkifier;
import com.rennotia.practiceunite.util.TextLinkifier.LinkClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

@EActivity(R.layout.activity_physician_profile)
public class PhysicianProfileActivity extends PracticeUniteActivity implements LinkClickListener {
    /**
     * Id of the physician to display. A value of 0 makes loadPhysician set up the toolbar and
     * return without loading anything.
     */
    @Extra
    int physicianId;
    /**
     * The record currently displayed. It stays null until the database lookup or the server fetch
     * succeeds, and the call, consult, referral and text actions all read it.
     */
    private Physician physician;
    @ViewById(R.id.name_text)
    TextView nameText;

    @ViewById(R.id.mood_text)
    TextView moodText;

    @ViewById(R.id.photo_view)
    ImageView photoView;

    @ViewById(R.id.badge_view)
    ImageView badgeView;

    @ViewById(R.id.availability_text)
    TextView availabilityText;

    @ViewById(R.id.cellphone_text)
    TextView cellPhoneText;

    @ViewById(R.id.officephone_text)
    TextView officePhoneText;

    @ViewById
    TextView preferredNumberText;

    @ViewById
    RelativeLayout preferredNumberLayout;

    @ViewById(R.id.address_text)
    TextView addressText;

    @ViewById(R.id.specialty_text)
    TextView specialtyText;

    @ViewById(R.id.subspecialty_text)
    TextView subSpecialtyText;

    @ViewById(R.id.department_text)
    TextView departmentText;

    @ViewById(R.id.insurance_plans_text)
    TextView insurancePlansText;

    @ViewById(R.id.special_interests_text)
    TextView specialInterestsText;

    @ViewById(R.id.mile_radius_text)
    TextView extraDetailText;

    @ViewById(R.id.urgent_visits_text)
    TextView urgentVisitsText;


    @ViewById(R.id.agency_text)
    TextView agencyText;

    @ViewById(R.id.physician_profile_toolbar)
    Toolbar toolbar;

    @ViewById(R.id.coveredby_physician_text)
    TextView coveringPhysicianText;

    /**
     * Starts true and is recomputed in showPhysician. onCreateOptionsMenu reads it, so the menu
     * must be rebuilt after it changes.
     */
    private boolean canConsult=true;

    private boolean canReferral=true;

    /**
     * The follow response from the server, kept as a string. Null means unknown, "1" gives the
     * menu title Unfollow and "0" gives Follow in onPrepareOptionsMenu.
     */
    private String followState=null;

    /**
     * The pending follow-status request started by loadFollowStatus.
     */
    private Call<ResponseBody> followCall=null;

    /**
     * The stored preferred number is encrypted, so it is decrypted before use. A null or empty
     * result shows a toast and nothing is dialed.
     */
    private void callPreferredNumber(Physician physician) {
        String num = AesCrypto.decryptBase64(physician.preferred_number);
        if (TextUtils.isEmpty(num)) {
            App.showToast("Provider preferred number is not available");
            return;
        }
        CallHelper.dialNumber(this, num, "Profile Page");

    }

    /**
     * Runs after the annotated views are injected, so the toolbar and text views exist here. The
     * local database is tried first, and the network is used only when the row is absent.
     */
    @AfterViews
    void loadPhysician() {
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Profile");

        if (physicianId == 0) {
            return;
        }
        try {
            // A SQLException is only logged. The physician field stays null, so the server fetch
            // path below runs.
            physician = getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
        } catch (SQLException ex) {
            Log.i("PhysicianProfile", "Error getting physician by id");
        }
        if (physician == null) {
            // The dialog is kept in the shared progressDialog field so that onPause and
            // onPostExecute can cancel it.
            progressDialog = ProgressDialog.show(this, "", "Please wait");
            // fetchUsers takes a JSON array of ids; here the array holds a single id.
            JSONArray uids = new JSONArray();
            uids.put(physicianId);
            new AsyncTask<JSONArray, Void, Exception>() {
                @Override
                protected Exception doInBackground(JSONArray... params) {
                    try {
                        LinkActions.fetchUsers(params[0]);
                    } catch (Exception ex) {
                        return ex;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception ex) {
                    // If the screen is already closing when the fetch ends, no dialog or view is
                    // touched.
                    if (!isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        if (ex != null) {
                            App.showErrorToast("error", App.getAppContext());
                            ex.printStackTrace();
                        } else {
                            try {
                                // The row is read again after the fetch. If the fetch stored
                                // nothing, p is null and showPhysician closes the screen.
                                Physician p = getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
                                showPhysician(p);
                            } catch (SQLException sqlEx) {
                                App.showErrorToast("User", PhysicianProfileActivity.this);
                            }
                        }
                    }
                }
            }.execute(uids);
        } else {
            showPhysician(physician);
        }
    }

    /**
     * Fills the whole screen from p and closes the activity when p is null. It assigns the
     * physician field first, because the later click handlers and startCall act on that field.
     */
    private void showPhysician(Physician p) {
        if (p == null) {
            finish();
            return;
        }
        physician = p;
        // Consult and referral are each allowed only when the feature is enabled in the database
        // and the physician's degree is in the matching list. invalidateOptionsMenu then rebuilds
        // the menu with the new flags.
        canConsult = Consult.isConsultEnabled(App.getDatabaseHelper()) && Consult.getConsultDegrees().contains(this.physician.degree);
        canReferral = Consult.isReferralEnabled(App.getDatabaseHelper()) && Consult.getReferralDegrees().contains(this.physician.degree);

        invalidateOptionsMenu();
        nameText.setText(this.physician.toString());
        Physician.Presence presence = this.physician.getPresence();
        String mood = this.physician.mood;
        // The mood line is shown only when the text is non-empty and the "showMoodMessage"
        // preference, which defaults to true, is on.
        if (mood != null && mood.length() > 0) {
            boolean showMoodMessagePref = App.getBooleanPref("showMoodMessage", true, this);
            if(showMoodMessagePref) {
                moodText.setVisibility(View.VISIBLE);
                moodText.setText(this.physician.mood);
            }
        } else {
            moodText.setVisibility(View.GONE);
        }

        // Availability is chosen in priority order: coverage, then do-not-disturb, then
        // unavailable, otherwise hidden. The covered message uses the covering physician's name,
        // or an empty string when that record cannot be resolved.
        if (this.physician.covering_physician_id > 0) {
            availabilityText.setVisibility(View.VISIBLE);
            availabilityText.setText(getString(R.string.covered_alert_message, this.physician.getCoveringPhysician() == null ? "" : this.physician.getCoveringPhysician().toString()));
        }
        else if (presence.status.equals(getResources().getString(R.string.presence_dnd)) || this.physician.getPresenceOrDefault().status.equals(App.presenceDnd)) {
            availabilityText.setVisibility(View.VISIBLE);
            if (this.physician.getDndIntervalStart() != null && this.physician.getDndIntervalEnd() != null)
                availabilityText.setText(String.format(getString(R.string.dnd_text), this.physician.getDndIntervalStart(), this.physician.getDndIntervalEnd()));
        } else if (this.physician.getPresence().status.equals(App.presenceUnavailable)) {
            availabilityText.setText(getString(R.string.unavailable_text));
        } else {
            availabilityText.setVisibility(View.GONE);
        }

        // Check if the current user follows this physician.
        if (physicianId != App.getUserId(this)) {
            // Skipped on the user's own profile, so followState stays null there.
            loadFollowStatus();
        }


        // The covering-physician link appears only when the id is positive and the record
        // resolves. Tapping it opens another profile for the covering id.
        if (physician.covering_physician_id > 0 && physician.getCoveringPhysician() != null) {
            coveringPhysicianText.setVisibility(View.VISIBLE);
            coveringPhysicianText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhysicianProfile_.newProfileBuilder(PhysicianProfileActivity.this).physicianId(physician.covering_physician_id).start();
                }
            });
        } else {
            coveringPhysicianText.setVisibility(View.GONE);
        }

        // Whether the preferred-number row is shown depends only on the global
        // shouldDisplayAdditionalContact flag. A missing number shows a placeholder string instead
        // of hiding the row.
        String preferredNumber = AesCrypto.decryptBase64(physician.preferred_number);

        if(Physician.shouldDisplayAdditionalContact()) {
            preferredNumberLayout.setVisibility(View.VISIBLE);

            if (preferredNumber != null && preferredNumber.length() > 0) {
                preferredNumberText.setText(preferredNumber);
            } else {
                preferredNumberText.setText(R.string.preferred_unavailable_text);
            }
        } else {
            preferredNumberLayout.setVisibility(View.GONE);
        }

        // Cell cases: empty shows unavailable; hidden with cloak calling off for the app or for
        // this physician shows unavailable; hidden but permitted shows an underlined call-cell
        // link; visible shows the number, linkified with cellClickListener.
        String cell = AesCrypto.decryptBase64(physician.cell_phone);
        if (!TextUtils.isEmpty(cell)) {
            // delegate to cloak call
            if (this.physician.cell_phone_hidden) {
                if (!CallHelper.isCloakCallAllowed(this)) {
                    cellPhoneText.setText(R.string.cell_unavailable_text);
                } else if (!this.physician.allow_cloak_call) {
                    // cell phone not available
                    cellPhoneText.setText(R.string.cell_unavailable_text);
                } else {
                    // Tapping goes through startCall(false, false), so covered physicians still
                    // get the chooser and the number is read from the record.
                    cellPhoneText.setText(R.string.call_cell_text);
                    cellPhoneText.setTextColor(getResources().getColor(R.color.accent_blue));
                    cellPhoneText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    cellPhoneText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCall(false, false);
                        }
                    });
                }
            } else {
                cellPhoneText.setText(cell);
                TextLinkifier.linkify(cellPhoneText, cellClickListener);
            }

        } else {
            cellPhoneText.setText(R.string.cell_unavailable_text);
        }


        // A null or empty office number shows the unavailable string. The number shown is
        // linkified at the end of this method with phoneClickListener.
        String officePhone = AesCrypto.decryptBase64(this.physician.office_phone);
        if (officePhone == null || officePhone.length() <= 0)
            officePhoneText.setText(R.string.cell_unavailable_text);
        else
            officePhoneText.setText(officePhone);

        departmentText.setText(this.physician.department);

        specialtyText.setText(this.physician.specialty);

        subSpecialtyText.setText(this.physician.sub_specialty);
        urgentVisitsText.setText(this.physician.urgent_visits_accepted ? "YES" : "NO");
        String address = null;
        // The agency's primary location is used when the physician has agency locations. Otherwise
        // the decrypted office lines, city and zip are joined, and blanks are skipped. For
        // example, only line1 and zip present gives "line1, zip".
        if(p.getAgencyLocationCount() > 0) {
            address = p.getPrimaryLocation();
        }

        if(TextUtils.isEmpty(address)) {
            List<String> addressParts = new ArrayList<>();
            // Each field is checked for emptiness while still encrypted, and only non-empty fields
            // are decrypted.
            if (!TextUtils.isEmpty(physician.office_address_line1))
                addressParts.add(AesCrypto.decryptBase64(this.physician.office_address_line1));
            if (!TextUtils.isEmpty(physician.office_address_line2))
                addressParts.add(AesCrypto.decryptBase64(this.physician.office_address_line2));
            if (!TextUtils.isEmpty(physician.city))
                addressParts.add(AesCrypto.decryptBase64(this.physician.city));
            if (!TextUtils.isEmpty(physician.zip))
                addressParts.add(AesCrypto.decryptBase64(this.physician.zip));

            address = TextUtils.join(", ", addressParts);
        }
        addressText.setText(address);
        // The underline is ORed into the existing flags so that other paint flags are kept.
        addressText.setPaintFlags(addressText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext())
                        .setMessage("Open in maps?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The maps URI is built from the text currently shown, through
                                    // a format resource. resolveActivity keeps startActivity from
                                    // running when no app can handle it. Any exception shows an
                                    // error toast.
                                    Uri gmmIntentUri = Uri.parse(getResources().getString(R.string.maps_address_uri, addressText.getText()));
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                                    mapIntent.setData(gmmIntentUri);
                                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(mapIntent);
                                    }
                                }catch (Exception ex){
                                    App.showErrorToast("Can not open", PhysicianProfileActivity.this);
                                }
                            }
                        }).show();
            }
        });

        try {
            // Plans are linked through physician_id. Links with a null insurancePlan are skipped,
            // and no plans gives empty text.
            List<InsurancePlanPhysician> plans = getDatabaseHelper().getInsurancePlanPhysicianDao().queryForEq("physician_id", physician.id);
            List<String> parts = new ArrayList<>();
            for (InsurancePlanPhysician p2 : plans) {
                if (p2.insurancePlan != null)
                    parts.add(p2.insurancePlan.name);
            }
            insurancePlansText.setText(parts.size() > 0 ? TextUtils.join(", ", parts) : "");

            // Only approved interests are listed.
            List<SpecialInterest> interests = getDatabaseHelper().getSpecialInterestDao().queryForEq("physician_id", physician.id);
            parts = new ArrayList<>();
            for (SpecialInterest interest : interests) {
                if (interest.is_approved) {
                    parts.add(interest.name);
                }
            }
            specialInterestsText.setText(parts.size() > 0 ? TextUtils.join(", ", parts) : "");

        } catch (Exception e) {
            // A failure in either query is reported here. If the plan query fails, the interests
            // text is never set.
            App.reportError("PhysicianProfile", e, e.getLocalizedMessage());
        }

        if(TextUtils.isEmpty(this.physician.agency)) {
            agencyText.setText("");
        } else {
            agencyText.setText(this.physician.agency);
        }

        // The activity itself is the listener here, so links in the mood text go to its own
        // onEmailClick, onPhoneClick and onUrlClick methods.
        TextLinkifier.linkify(moodText, this);
        TextLinkifier.linkify(officePhoneText, phoneClickListener);
        // The badge uses the presence read near the top of this method.
        badgeView.setImageBitmap(presence.bitmap);
        ImageLoader.getInstance().displayImage(this.physician.getFullImageUrl(), photoView, ImageOptions.selfiePlaceholderOptions());
    }

    @Click(R.id.edit_profile_button)
    void openEditProfile() {
        // The displayed physician's id is passed as the user id to edit.
        EditProfileActivity_.intent(this).userId(physicianId).start();
    }

    /**
     * Builds a two-line picker of numbers for tmp, which may be the covering physician. Preferred
     * appears only when non-empty and additional contacts are enabled. Cell appears as the number,
     * or as call-cell text when the cell is hidden but cloak calling is permitted. Office appears
     * when non-empty. With no entries, an error dialog is shown instead.
     */
    private void showContactOptions(final Physician tmp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Map values = new HashMap(2);
        // The map keys "Name" and "Value" are bound to text1 and text2 of simple_list_item_2.
        String[] from = {"Name", "Value"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        final List<Map<String, String>> options = new ArrayList<>();

        String preferredNumber = AesCrypto.decryptBase64(tmp.preferred_number);
        String cell = AesCrypto.decryptBase64(tmp.cell_phone);
        String office = AesCrypto.decryptBase64(tmp.office_phone);

        if (!TextUtils.isEmpty(preferredNumber) && Physician.shouldDisplayAdditionalContact()) {
            Map<String, String> item = new HashMap<>();
            item.put("Name", "Preferred Number");
            item.put("Value", preferredNumber);
            options.add(item);
        }

        if (!TextUtils.isEmpty(cell)) {
            Map<String, String> item = new HashMap<>();
            // A hidden cell with cloak calling not permitted is left out of the list: the item map
            // is created but never added.
            if (tmp.cell_phone_hidden) {
                if (CallHelper.isCloakCallAllowed(App.getAppContext())) {
                    if (tmp.allow_cloak_call) {
                        item.put("Name", "Cell");
                        item.put("Value", getResources().getString(R.string.call_cell_text));
                        options.add(item);
                    }
                }
            } else {
                item.put("Name", "Cell");
                item.put("Value", cell);
                options.add(item);
            }

        }

        if (!TextUtils.isEmpty(office)) {
            Map<String, String> item = new HashMap<>();
            item.put("Name", "Office");
            item.put("Value", office);
            options.add(item);
        }

        if (options.size() == 0) {
            App.showErrorDialog(this, "No Cell/Office numbers available for this physician");
            return;
        }

        ListAdapter adapter = new SimpleAdapter(this, options, android.R.layout.simple_list_item_2, from, to);

        // The tapped row's label is mapped back, case-insensitively, to contact type 1, 2 or 3 for
        // callByContactType.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> selectedItem = options.get(which);

                if (selectedItem.get("Name") != null && selectedItem.get("Name").equalsIgnoreCase("Preferred Number")) {
                    callByContactType(tmp, 1);
                }
                else if (selectedItem.get("Name") != null && selectedItem.get("Name").equalsIgnoreCase("Cell")) {
                    callByContactType(tmp, 2);
                }
                else if (selectedItem.get("Name") != null && selectedItem.get("Name").equalsIgnoreCase("Office")) {
                     callByContactType(tmp, 3);
                }
            }
        });
        // The chooser is stored in progressDialog, so onPause dismisses it as well.
        progressDialog = builder.show();
    }

    /**
     * isOffice picks office or cell for a direct dial, and shouldDisplayOptions shows the contact
     * list instead. For a covered physician, the chooser's index 0 is the covering physician and
     * index 1 the covered one. For example, startCall(true, false) with the first item picked
     * calls callOffice(coveringPhysician).
     */
    private void startCall(boolean isOffice, final boolean shouldDisplayOptions) {
        if (physician == null)
            return;
        if (physician.covering_physician_id > 0 && physician.getCoveringPhysician() != null) {
            // this is a covered physician. Show a prompt to let the user pick
            try {
                // The covering record is read from the DAO again. Any exception here shows its
                // message in a toast, and no dialog appears.
                final Physician coveringPhysician = getDatabaseHelper().getPhysicianDao().queryForId(physician.covering_physician_id);
                final CharSequence[] items = new CharSequence[]{
                        getResources().getString(R.string.call_covering_physician_button, coveringPhysician),
                        getResources().getString(R.string.call_covered_physician_button, physician)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.call_covering_physician_alert, this.physician, coveringPhysician));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldDisplayOptions) {
                            showContactOptions(which == 0 ? coveringPhysician : physician);
                        } else {
                            callCellOrOffice(which == 0 ? coveringPhysician : physician, isOffice);
                        }
                    }
                });

                // The Cancel button has an empty listener; the dialog simply closes.
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            } catch (Exception ex) {
                App.showToast("Error " + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            if (shouldDisplayOptions) {
                showContactOptions(physician);
            } else {
                callCellOrOffice(physician, isOffice);
            }
        }
    }

    /**
     * Contact types are 1 for preferred, 2 for cell and 3 for office. Any other value does
     * nothing.
     */
    private void callByContactType(Physician physician, int contactType) {
        if(contactType == 1) {
            callPreferredNumber(physician);
        } else if(contactType == 2) {
            callCell(physician);
        } else if(contactType == 3) {
            callOffice(physician);
        }
    }

    private void callCellOrOffice(Physician physician, boolean isOffice) {
        if (isOffice) {
            callOffice(physician);
        } else {
            callCell(physician);
        }
    }

    /**
     * A hidden cell needs both app-level cloak permission and the physician's allow flag, and is
     * then offered through promptCloakCall. Otherwise an error dialog is shown. A visible cell is
     * dialed directly.
     */
    private void callCell(Physician physician) {
        String num = AesCrypto.decryptBase64(physician.cell_phone);
        if (TextUtils.isEmpty(num)) {
            App.showToast("Provider cell is not available");
            return;
        }
        if (physician.cell_phone_hidden) {
            if (!CallHelper.isCloakCallAllowed(App.getAppContext()) || !physician.allow_cloak_call) {
                App.showErrorDialog(this, "Provider cell is hidden");
                return;
            }
            CallHelper.promptCloakCall(this, num, "Profile Page", true);
        } else
            CallHelper.dialNumber(this, num, "Profile Page");
    }

    /**
     * The office number is decrypted, and a null or empty result shows a toast instead of dialing.
     */
    private void callOffice(Physician physician) {
        String num = AesCrypto.decryptBase64(physician.office_phone);
        if (TextUtils.isEmpty(num)) {
            App.showToast("Provider office number is not available");
            return;
        }
        CallHelper.dialNumber(this, num, "Profile Page");
    }

    /**
     * The consult, referral and text buttons do nothing until a physician is loaded.
     */
    @Click(R.id.start_consult_button)
    void startConsult() {
        if (physician != null)
            physician.startConsult(this);
    }

    @Click(R.id.start_referral_button)
    void startReferral() {
        if (physician != null)
            physician.startReferral(this);
    }

    @Click(R.id.start_secure_text_button)
    void startSecureText() {
        if (physician != null)
            physician.startPm(this, false);
    }

    @Override
    public void onEmailClick(String email) {
        LinkActions.sendEmail(email, this);
    }

    @Override
    public void onPhoneClick(String phone) {
        CallHelper.dialNumber(this, phone, "Profile Page");
    }

    @Override
    public void onExtensionClick(String ext) {
        CallHelper.dialNumber(this, ext, "Profile Page");
    }

    /**
     * Listener for the office text. Any phone or extension tap goes through startCall(true,
     * false), so the covered-physician chooser applies and the number comes from the record, not
     * from the tapped text.
     */
    private TextLinkifier.LinkClickListener phoneClickListener = new LinkClickListener() {
        @Override
        public void onEmailClick(String email) {

        }

        @Override
        public void onPhoneClick(String phone) {
            startCall(true, false);
        }

        @Override
        public void onExtensionClick(String ext) {
            startCall(true, false);
        }

        @Override
        public void onUrlClick(String url) {

        }

        @Override
        public void onTagClick(int tagId) {

        }

        @Override
        public void onOtherClick(String link) {

        }
    };

    /**
     * Listener for the visible cell text. It is the same as the office listener, but starts a cell
     * call.
     */
    private LinkClickListener cellClickListener = new LinkClickListener() {
        @Override
        public void onEmailClick(String email) {

        }

        @Override
        public void onPhoneClick(String phone) {
            startCall(false, false);
        }

        @Override
        public void onExtensionClick(String ext) {
            startCall(false, false);
        }

        @Override
        public void onUrlClick(String url) {

        }

        @Override
        public void onTagClick(int tagId) {

        }

        @Override
        public void onOtherClick(String link) {

        }
    };

    /**
     * On another user's profile, consult and referral visibility come from canConsult and
     * canReferral, with titles "Send " plus the component title. On the user's own profile, call,
     * text, consult and referral are hidden. Follow shows only for other users when
     * hasNonBoardFeed is true, and any exception hides it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_physician_profile, menu);
        if (physicianId != App.getUserId(this)) {
            menu.findItem(R.id.menu_consult).setVisible(canConsult);
            MenuItem consultMenu = menu.findItem(R.id.menu_consult);
            consultMenu.setVisible(canConsult);
            consultMenu.setTitle("Send " + Consult.getConsultComponentTitle());
            MenuItem referralMenu = menu.findItem(R.id.menu_referral);
            referralMenu.setVisible(canReferral);
            referralMenu.setTitle("Send " + Consult.getReferralComponentTitle());
        } else {
            menu.findItem(R.id.menu_call_physician).setVisible(false);
            menu.findItem(R.id.menu_secure_text).setVisible(false);
            menu.findItem(R.id.menu_consult).setVisible(false);
            menu.findItem(R.id.menu_referral).setVisible(false);
        }
        MenuItem menuItem = menu.findItem(R.id.menu_follow);
        if(menuItem != null) {
            try {
                // Check if feature exists
                boolean hasNonBoardFeed = CallHelper.hasNonBoardFeed();
                menuItem.setVisible(physicianId != App.getUserId(this) && hasNonBoardFeed);
            } catch (Exception ex) {
                App.reportError("PhysicianProfile", ex, ex.getLocalizedMessage());
                menuItem.setVisible(false);
            }
        }

        return true;
    }

    /**
     * Unknown item ids go to super; every handled id returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeScreen();
        } else if (id == R.id.menu_call_physician) {
            showCallOptions();
        } else if (id == R.id.menu_secure_text) {
            startSecureText();
        } else if (id == R.id.menu_consult) {
            startConsult();
        } else if (id == R.id.menu_referral) {
            startReferral();
        } else if (id == R.id.menu_follow) {
            toggleFollow(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Click(R.id.btn_show_call_options)
    void showCallOptions() {
        startCall(false, true);
    }

    @Override
    public void onPause() {
        // Whichever dialog is in progressDialog, the progress dialog or the contact chooser, is
        // cancelled when the screen pauses.
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    @Override
    public void onTagClick(int tagId) {

    }

    @Override
    public void onOtherClick(String link) {

    }

    /**
     * Sets the follow title from followState; any value other than null, "1" or "0" keeps the
     * current title. toggleFollow reads this same title to pick its request, so the two strings
     * must stay in step.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem consultMenu = menu.findItem(R.id.menu_follow);
        if (this.followState == null) {
            consultMenu.setTitle("Follow/Unfollow");
        } else if (this.followState.equalsIgnoreCase("1")) {
            consultMenu.setTitle("Unfollow");
        } else if (this.followState.equalsIgnoreCase("0")) {
            consultMenu.setTitle("Follow");
        }
        return true;
    }

    /**
     * Asynchronous. The response body is parsed as JSON and its "response" key is read as a
     * string, or null when absent. Failures are only printed, and parse exceptions are swallowed
     * with followState unchanged.
     */
    private void loadFollowStatus() {
        followCall = RetrofitFactory.createIfV2Api(EngagementApiClient.class).checkIfFollowing(physicianId);
        followCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject j = new JSONObject(response.body().string());
                    followState = j.optString("response", null);
                    // The menu is rebuilt so onPrepareOptionsMenu applies the new title.
                    invalidateOptionsMenu();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * URLs in the mood text open in a custom tab with the app's primary toolbar colour.
     */
    @Override
    public void onUrlClick(String url) {
        CustomTabsIntent.Builder tabsBuilder = new CustomTabsIntent.Builder();
        tabsBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.primary));
        tabsBuilder.enableUrlBarHiding();
        CustomTabsIntent customTabsIntent = tabsBuilder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Click(R.id.close_btn)
    void closeScreen() {
        finish();
    }

    /**
     * Chooses a request by the current menu title. "Follow/Unfollow" (state unknown) sends
     * followOrUnfollowUser and takes the new state from the server's "response" field. "Unfollow"
     * sends unfollowUser and sets "0" on any HTTP response; "Follow" sends followUser and sets
     * "1". Each shows a progress dialog that is dismissed on both outcomes, and a failure shows an
     * error toast and leaves followState unchanged.
     */
    void toggleFollow(final MenuItem menu) {
        if (menu.getTitle().toString().equalsIgnoreCase("Follow/Unfollow")) {
            progressDialog = ProgressDialog.show(this, "", "Please wait");
            // Initially load profile page and not yet clicked follow button
            Call<ResponseBody> req = RetrofitFactory.createIfV2Api(EngagementApiClient.class).followOrUnfollowUser(physicianId);
            req.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    App.showErrorToast("Error", App.getAppContext());
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        JSONObject j = new JSONObject(response.body().string());
                        // optString with no default returns an empty string when the key is
                        // missing. That matches neither "1" nor "0", so the title stays the same.
                        followState = j.optString("response");
                        invalidateOptionsMenu();
                    } catch (Exception ex) {
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });

        } else if (menu.getTitle().toString().equalsIgnoreCase("Unfollow")) {
            // User is already following and user clicks again means unfollow request

            progressDialog = ProgressDialog.show(this, "", "Please wait");
            // Unfollow request for the displayed physician; the state is set locally rather than
            // read from the body.
            Call<ResponseBody> req = RetrofitFactory.createIfV2Api(EngagementApiClient.class).unfollowUser(physicianId);
            req.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    App.showErrorToast("Error", App.getAppContext());
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        followState = "0";
                        invalidateOptionsMenu();
                    } catch (Exception ex) {
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });

        } else if (menu.getTitle().toString().equalsIgnoreCase("Follow")) {
            // User is not following yet, so this is a follow request

            progressDialog = ProgressDialog.show(this, "", "Please wait");
            // Follow request for the displayed physician; the state is set to "1" locally once a
            // response arrives.
            Call<ResponseBody> req = RetrofitFactory.createIfV2Api(EngagementApiClient.class).followUser(physicianId);
            req.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    App.showErrorToast("Error", App.getAppContext());
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        followState = "1";
                        invalidateOptionsMenu();
                    } catch (Exception ex) {
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });

        }
    }
}
