/*
 * Turns free-form phone text into dial URIs and starts calls, either directly with a CALL or VIEW
 * intent or as a "cloak" call. A cloak call sends a server request, and the server's reply holds
 * the URI to dial. buildDialString does the core work: it pulls out the number, keeps or cuts the
 * extension depending on telephony, then picks a tel or VOIP scheme from the call mode and the
 * device flags. determineDialString and placeDirectCall probe the package manager for VOIP
 * handlers to build those flags. Schemes, prefixes and the delay string all come from App
 * preferences. The static progressDialog is shown by placeCloakCall and cancelled by
 * CloakCallCallback.
 */
package com.rennotia.practiceunite.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.TextLinkifier;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CallHelper {

    /**
     * Holds only the most recently shown cloak-call dialog; the callback cancels whichever one is
     * stored here when a response or failure arrives.
     */
    public static ProgressDialog progressDialog;

    /**
     * The VOIP CALL and VIEW handlers are probed only when jabber_enabled is set; otherwise both
     * flags stay false and buildDialString can only choose telephony or return "".
     */
    public static String determineDialString(String phone, Context context) {
        boolean jabberViewSupported = false;
        boolean jabberCallSupported = false;
        String telScheme = App.getStringPref("telScheme", "tel:", App.getAppContext());
        String voipScheme = App.getStringPref("voipScheme", "", App.getAppContext());
        new Intent("android.intent.action.CALL", Uri.parse(telScheme));
        boolean isJabberEnabled = isJabberEnabled();
        if (isJabberEnabled) {
            Intent voipCallIntent = new Intent("android.intent.action.CALL", Uri.parse(voipScheme));
            jabberCallSupported = context.getPackageManager().resolveActivity(voipCallIntent, 0) != null;
            Intent voipViewIntent = new Intent("android.intent.action.VIEW", Uri.parse(voipScheme));
            if (context.getPackageManager().resolveActivity(voipViewIntent, 0) != null) {
                jabberViewSupported = true;
            }
        }
        return buildDialString(phone, App.isTelephonyEnabled(), jabberCallSupported, jabberViewSupported, App.getCallMode());
    }

    /**
     * The cloak-call preference decides the route: when allowed, the user is asked through
     * promptCloakCall, otherwise the number is dialled straight away.
     */
    public static void dialNumber(Context context, String number, String source) {
        if (isCloakCallAllowed(App.getAppContext())) {
            dialNumberWithPrompt(context, number, source);
        } else {
            placeDirectCall(context, number);
        }
    }

    public static void dialNumberWithPrompt(Context context, String number, String source) {
        promptCloakCall(context, number, source, false);
    }

    /**
     * Always uses the CALL action, which startDialIntent turns into VIEW for an http URI.
     */
    public static void dialUri(Context context, Uri uri) {
        startDialIntent(context, uri, "android.intent.action.CALL");
    }

    /**
     * Takes the first match of phoneWithExtPattern, then searches the rest of the text for an
     * extension marker followed by 3 or more digits, or for a bare run of 3 or more digits, and
     * appends it. The trim applies to the extension part only. Text with no phone match gives "".
     */
    public static String extractPhoneNumber(String text) {
        Matcher matcher = TextLinkifier.phoneWithExtPattern.matcher(text);
        if (!matcher.find()) {
            return "";
        }
        int end = matcher.end();
        Matcher extMatcher = Pattern.compile("(?:#|ext\\.?|extension|x|;|Ext\\.?)((?:\\s?))?\\d{3,}|\\d{3,}").matcher(text.substring(end));
        return matcher.group() + (extMatcher.find() ? extMatcher.group() : "").trim();
    }

    /**
     * Null, empty, or input with no usable number gives "". Filtering keeps only digits, x, X,
     * comma and semicolon. With telephony, "5551234567x89" becomes "5551234567" plus the delay
     * string plus "89"; without it the result is "5551234567". The mode and length checks below
     * then choose the scheme, or "" when no route fits.
     */
    public static String buildDialString(String phone, boolean telephonyEnabled, boolean jabberCallSupported, boolean jabberViewSupported, String callMode) {
        if (phone == null || phone.length() < 1) {
            return "";
        }
        String number = extractPhoneNumber(phone).replaceAll("[^0-9xX,;]", "");
        if (number.length() == 0) {
            return "";
        }
        String delayString = App.getStringPref("delayString", "", App.getAppContext());
        boolean useTelephony = false;
        // With telephony the extension is dialled after the delay string, otherwise it is cut off
        if (telephonyEnabled) {
            if (number.contains("X")) {
                number = number.replace("X", delayString);
            } else if (number.contains("x")) {
                number = number.replace("x", delayString);
            } else if (number.contains("Ext")) {
                number = number.replace("Ext", delayString);
            } else if (number.contains("ext")) {
                number = number.replace("ext", delayString);
            } else if (number.contains(";")) {
                number = number.replace(";", delayString);
            } else if (!number.startsWith("1") || number.length() <= 10) {
                if (number.length() > 10) {
                    String mainNumber = number.substring(0, 10);
                    String extension = number.substring(10);
                    if (extension.contains(",")) {
                        number = mainNumber + extension;
                    } else {
                        number = mainNumber + delayString + extension;
                    }
                }
            } else if (number.length() > 11) {
                String mainNumber = number.substring(0, 11);
                String extension = number.substring(11);
                if (extension.contains(",")) {
                    number = mainNumber + extension;
                } else {
                    number = mainNumber + delayString + extension;
                }
            }
        } else if (number.contains("X")) {
            number = number.substring(0, number.indexOf("X"));
        } else if (number.contains("x")) {
            number = number.substring(0, number.indexOf("x"));
        } else if (number.contains("Ext")) {
            number = number.substring(0, number.indexOf("Ext"));
        } else if (number.contains("ext")) {
            number = number.substring(0, number.indexOf("ext"));
        } else if (number.contains(";")) {
            number = number.replace(";", delayString);
        } else if (number.startsWith("1")) {
            if (number.length() > 11) {
                number = number.substring(0, 11);
            }
        } else if (number.length() > 10) {
            number = number.substring(0, 10);
        }
        Log.v("Helper", "Dial string expanded to : " + number);
        String scheme = App.getStringPref("voipScheme", "", App.getAppContext());
        String telScheme = App.getStringPref("telScheme", "tel:", App.getAppContext());
        String tel2ciscoPrefix = App.getStringPref("tel2ciscoPrefix", "", App.getAppContext());
        String ciscoViewPrefix = App.getStringPref("ciscoViewPrefix", "", App.getAppContext());
        // The call mode decides which of the schemes may be used
        if (callMode.equals("Cell")) {
            jabberCallSupported = false;
            useTelephony = true;
            jabberViewSupported = false;
        } else if (callMode.equals("Office")) {
            jabberCallSupported = false;
            jabberViewSupported = false;
            useTelephony = telephonyEnabled;
        } else if (!callMode.equals("Jabber")) {
            useTelephony = telephonyEnabled;
        }
        // Under 9 characters, the order is VOIP call scheme, then VOIP view prefix, then
        // telephony. Telephony returns tel2ciscoPrefix plus the delay string plus the number, with
        // no scheme. At 9 or more, telephony's telScheme comes first, e.g. "Cell" with
        // "5551234567" gives "tel:5551234567" under the default scheme.
        if (number.length() < 9) {
            if (!jabberCallSupported) {
                if (!jabberViewSupported) {
                    if (useTelephony) {
                        return tel2ciscoPrefix + delayString + number;
                    }
                    return "";
                }
                scheme = ciscoViewPrefix;
            }
        } else if (useTelephony) {
            scheme = telScheme;
        } else if (!jabberCallSupported) {
            if (!jabberViewSupported) {
                return "";
            }
            scheme = ciscoViewPrefix;
        }
        // scheme is still voipScheme here whenever the VOIP call handler was chosen.
        return scheme + number;
    }

    /**
     * True as soon as a Feed component has a null config or one without "board_id". No such row,
     * or an SQLException, gives false.
     */
    public static boolean hasNonBoardFeed() {
        try {
            for (HospitalComponent hospitalComponent : App.getDatabaseHelper().getHospitalComponentDao().queryBuilder().where().eq("type", "Feed").query()) {
                String config = hospitalComponent.config;
                if (config != null && config.contains("board_id")) {
                    continue;
                }
                return true;
            }
        } catch (SQLException e) {
            // treated as no feed found
        }
        return false;
    }

    /**
     * Does nothing when no view in the window has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        View currentFocus = activity.getWindow().getCurrentFocus();
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Defaults to false when the preference is unset.
     */
    public static boolean isCloakCallAllowed(Context context) {
        return App.getBooleanPref("hospital_allow_cloak_call", false, context);
    }

    /**
     * Unlike the other flags, this one defaults to true.
     */
    public static boolean isDefaultCoverageAllowed() {
        return App.getBooleanPref("default_allow_coverage_option", true, App.getAppContext());
    }

    public static boolean isJabberEnabled() {
        return App.getBooleanPref("jabber_enabled", false, App.getAppContext());
    }

    /**
     * Without CALL_PHONE this only asks for the permission and returns; the call is not retried
     * here. Otherwise it checks the current user's decrypted cell number, then the caller ID or
     * office number, then the destination. Each must yield a dial string containing "tel", or an
     * error dialog ends the call. The request is then sent asynchronously and CloakCallCallback
     * finishes the call.
     */
    public static void placeCloakCall(Context context, String destinationNumber, String source, int destinationUserId, String requestedCallerId) {
        if (!LinkActions.hasPermission(context, "android.permission.CALL_PHONE")) {
            requestCallPermission(context);
            return;
        }
        App.logBreadcrumb(context.getResources().getString(R.string.cloak_call_placed_breadcrumb, new Object[]{source, destinationNumber}), context);
        HashMap hashMap = new HashMap();
        Physician physician;
        try {
            physician = App.getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(context));
        } catch (SQLException e) {
            App.showErrorDialog(context, "Error placing call. Please try again");
            App.reportError("Helper", e, "Unable to get currentuser from db when placing cloak call");
            return;
        }
        String cellPhone = AesCrypto.decryptBase64(physician.cell_phone);
        String cellDialString = determineDialString(cellPhone, context);
        if (cellDialString == null || !cellDialString.contains("tel")) {
            App.showErrorDialog(context, "You cell number need be a valid national number. Cannot make Cloak call");
            return;
        }
        String officePhone = AesCrypto.decryptBase64(physician.office_phone);
        String officeDialString = determineDialString(officePhone, context);
        String callerId;
        // The caller id may be stored either as a long or as a string
        try {
            // The default 0 becomes "0" when the preference is absent.
            callerId = String.valueOf(App.getLongPref("hospital_cloak_call_cid", 0L, context));
        } catch (Exception e2) {
            callerId = String.valueOf(App.getStringPref("hospital_cloak_call_cid", "", context));
        }
        // The office number needs a tel dial string only when the configured caller ID does not
        // yield one.
        if (!determineDialString(callerId, context).startsWith("tel")) {
            if (!officeDialString.startsWith("tel")) {
                App.showErrorDialog(context, "You office number need be a valid national number. Cannot make Cloak call");
                return;
            }
        }
        String destinationDialString = determineDialString(destinationNumber, context);
        if (destinationDialString == null || !destinationDialString.contains("tel")) {
            App.showErrorDialog(context, "Destination number " + destinationNumber + " not supported. Cannot make Cloak call");
            return;
        }
        // An empty or null requested caller ID falls back to "officeNumber".
        String callerIdToUse = TextUtils.isEmpty(requestedCallerId) ? "officeNumber" : requestedCallerId;
        hashMap.put("cellNumber", cellDialString);
        hashMap.put("officeNumber", officeDialString);
        hashMap.put("ODN", destinationDialString);
        hashMap.put("caller_user_id", String.valueOf(App.getUserId(context)));
        hashMap.put("caller_id_to_use", callerIdToUse);
        hashMap.put("destination_user_id", String.valueOf(destinationUserId));
        hashMap.put("source", source);
        // hospital_id is sent as "0" when the preference is unset.
        hashMap.put("hospital_id", String.valueOf(App.getIntPref("hospital_id", 0, App.getAppContext())));
        hashMap.put("app_id", App.getAppContext().getPackageName());
        Log.d("Settings", "----------------------: " + hashMap);
        // The dialog stays up until CloakCallCallback cancels it.
        progressDialog = ProgressDialog.show(context, "", "Please wait.");
        RetrofitFactory.createApi(ApiClient.class).cloakCall(hashMap, ServerApi.addCommonParams(null)).enqueue(new CloakCallCallback(context));
    }

    /**
     * Checks for a grant (0 is PERMISSION_GRANTED) and asks with request code 123, but only when
     * the context is an AppCompatActivity; from any other context it does nothing.
     */
    private static void requestCallPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.CALL_PHONE") != 0 && (context instanceof AppCompatActivity)) {
            ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{"android.permission.CALL_PHONE"}, 123);
        }
    }

    /**
     * 1 is Toast.LENGTH_LONG.
     */
    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, 1).show();
    }

    /**
     * A null URI only logs. Without CALL_PHONE it requests the permission, stores the URI in
     * App.pendingCallUri, and returns without calling. An "http" scheme switches the action to
     * VIEW, but "https" does not. A missing handler or a SecurityException ends in a toast.
     */
    public static void startDialIntent(Context context, Uri uri, String action) {
        if (uri == null) {
            Log.i("Helper", "No Uri provided.");
            return;
        }
        try {
            if (!LinkActions.hasPermission(context, "android.permission.CALL_PHONE")) {
                if (context instanceof AppCompatActivity) {
                    ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{"android.permission.CALL_PHONE"}, App.pushRequestCode);
                    App.pendingCallUri = uri;
                } else {
                    App.showErrorToast("Could not request permission to make calls", context);
                }
                return;
            }
            if (uri.getScheme() != null && uri.getScheme().equals("http")) {
                action = "android.intent.action.VIEW";
            }
            Intent intent = new Intent(action);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException unused) {
            Toast.makeText(context, "Cannot complete call to " + uri, 1).show();
        }
    }

    /**
     * "YES" places a cloak call with the office number as caller ID. "No" places one with the cell
     * number when cloakWithCellNumber is set, otherwise a direct call. "Cancel" has no listener
     * and just closes the dialog.
     */
    public static void promptCloakCall(Context context, String number, String source, boolean cloakWithCellNumber) {
        if (!isCloakCallAllowed(App.getAppContext())) {
            App.showToast("Clock calling not enabled");
            return;
        }
        App.showAlertDialog(context, "Alert", "Hide your cell number?", "YES", "No", "Cancel", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CallHelper.placeCloakCall(context, number, source, 0, "officeNumber");
            }
        }, new App.NeutralClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (cloakWithCellNumber) {
                    CallHelper.placeCloakCall(context, number, source, 0, "cellNumber");
                } else {
                    CallHelper.placeDirectCall(context, number);
                }
            }
        }, null);
    }

    public static void placeDirectCall(Context context, String phone) {
        if (phone != null) {
            if (phone.length() >= 1) {
                App.logBreadcrumb(context.getResources().getString(R.string.call_placed_breadcrumb, new Object[]{phone}), context);
                String number = phone;
                if (number.startsWith("tel://")) {
                    number = number.replace("tel://", "").trim();
                } else if (number.startsWith("tel:")) {
                    number = number.replace("tel:", "").trim();
                }
                String telScheme = App.getStringPref("telScheme", "tel:", App.getAppContext());
                String voipScheme = App.getStringPref("voipScheme", "", App.getAppContext());
                Intent telCallIntent = new Intent("android.intent.action.CALL", Uri.parse(telScheme));
                String action = "android.intent.action.CALL";
                boolean jabberViewSupported = false;
                context.getPackageManager().resolveActivity(telCallIntent, 0);
                Intent voipCallIntent = new Intent(action, Uri.parse(voipScheme));
                boolean jabberCallSupported = context.getPackageManager().resolveActivity(voipCallIntent, 0) != null;
                Intent voipViewIntent = new Intent("android.intent.action.VIEW", Uri.parse(voipScheme));
                if (context.getPackageManager().resolveActivity(voipViewIntent, 0) != null) {
                    jabberViewSupported = true;
                }
                boolean isTelephonyEnabled = App.isTelephonyEnabled();
                // With neither telephony nor a VOIP call handler, the only remaining route is a
                // VIEW intent.
                if (!isTelephonyEnabled && !jabberCallSupported) {
                    action = "android.intent.action.VIEW";
                }
                String dialString = buildDialString(number, isTelephonyEnabled, jabberCallSupported, jabberViewSupported, App.getCallMode());
                StringBuilder sb = new StringBuilder();
                sb.append("Dial string expanded to : ");
                sb.append(dialString);
                sb.append("=determineURI2Dial(");
                sb.append(number);
                sb.append(isTelephonyEnabled ? " IsTel," : " Not IsTel,");
                sb.append(jabberViewSupported ? " SupportsJabber VIEW," : " Does Not SupportJabber VIEW,");
                sb.append(jabberCallSupported ? " SupportsJabber CALL" : " Does Not SupportJabber CALL");
                sb.append(");");
                Log.v("Helper", sb.toString());
                startDialIntent(context, Uri.parse(dialString), action);
                if (dialString.length() < 1) {
                }
                return;
            }
        }
        App.showErrorToast("No number", context);
    }

    /**
     * Zero, a negative value, an unset preference, or a failed read all give -1.
     */
    public static int getHospitalId(Context context) {
        try {
            int hospitalId = App.getIntPref("hospital_id", -1, context);
            if (hospitalId > 0) {
                return hospitalId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * "logcat -d" dumps the buffer and exits, and grep keeps only lines containing this process ID
     * anywhere. The caller must read and close the returned stream.
     */
    public static InputStream getLogcatStream() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"sh", "-c", "logcat -d | grep " + android.os.Process.myPid()}).getInputStream();
    }

    /**
     * Wraps the text for an SQL LIKE substring match, e.g. "card" gives "%card%". Any % or _
     * inside the text keeps its LIKE meaning.
     */
    public static String toLikePattern(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("%");
        sb.append(text);
        sb.append("%");
        return sb.toString();
    }

    /**
     * Bound to the context that started the cloak call, so dialogs and the final CALL intent use
     * that context.
     */
    private static class CloakCallCallback implements Callback<ResponseBody> {

        private final Context context;

        CloakCallCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable th) {
            ProgressDialog progressDialog = CallHelper.progressDialog;
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            App.showErrorDialog(this.context, "Error occurred: " + th.getLocalizedMessage());
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            ProgressDialog progressDialog = CallHelper.progressDialog;
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (response.body() != null) {
                try {
                    JSONObject jSONObject = new JSONObject(response.body().string());
                    Log.d("Settings", "----------------------: " + jSONObject.toString());
                    if (jSONObject.has("error")) {
                        App.showErrorDialog(this.context, "Error occurred: " + jSONObject.getString("error"));
                        return;
                    }
                    String string = jSONObject.getString("response");
                    Intent intent = new Intent("android.intent.action.CALL");
                    intent.setData(Uri.parse(string));
                    this.context.startActivity(intent);
                } catch (JSONException | SecurityException | IOException e) {
                    App.showErrorDialog(this.context, "Error occurred");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Three fixed limits, each tied to the number returned by getValue.
     */
    public enum CallLengthLimit {
        Default(18),
        Max(30),
        Min(10);
        
        private final int value;

        private CallLengthLimit(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }
}
