/*
 * Static helpers for links, stored messages, users and dialogs, centred on openLink, which routes
 * a tapped link by its form. Email addresses lead to a warning dialog before any email app opens,
 * and tel links lead to a direct call. Links holding $token get an OAuth access token fetched and
 * spliced in, and all other links have placeholders filled and open in the in-app web view.
 * Placeholders such as $hid are filled from stored preferences, and $% becomes a literal $ only
 * after filling, so it survives as an escaped dollar sign. The remaining methods hide stored
 * private messages, sync users from the server, compute ages, check permissions and build slugs.
 */
package com.rennotia.practiceunite.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.WebViewActivity;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.core.content.ContextCompat;

public class LinkActions {

    /**
     * Copies each top-level key of obj into a new map, reading every value through getString under
     * the same name; nested values are not unpacked into separate entries.
     */
    public static HashMap<String,String> toStringMap(JSONObject obj) throws JSONException {
        HashMap<String,String> map = new HashMap<>();
        Iterator<String> it =  obj.keys();
        String key;

        while(it.hasNext()) {
            key = it.next();
            map.put(key,obj.getString(key));
        }
        return map;
    }

    /**
     * Returns false and shows an error toast on a device App reports as rooted; otherwise
     * attachments may be opened.
     */
    public static boolean canOpenAttachment(Context context) {
        // check rooted
        if (App.isRootedDevice()) {
            App.showErrorToast("Rooted device. Cannot open attachment", context);
            return false;
        }

        return true;
    }

    public static String trimTrailingSlashes(String value) {
        return value != null ? value.replaceAll("/*$","") : value;
    }

    public static boolean isReleaseBuild() {
        return false;
    }

    public static boolean isReleaseBuildFlag() {
        return true;
    }

    /**
     * Marks matching stored private messages hidden rather than deleting them, and picks one
     * filter by priority: a positive groupId first, then phyId (messages it sent or received),
     * then patientId. Only the first positive id is used, so hideMessages(5, 0, 9, db) hides
     * physician 5's messages and ignores patient 9. If all three ids are zero or below, it throws
     * before any query runs.
     */
    public static void hideMessages(int phyId, int groupId, int patientId, DatabaseHelper mDatabaseHelper) throws Exception {
        QueryBuilder<PrivateMessage, Integer> qb = mDatabaseHelper.getPrivateMessageDao().queryBuilder();
        Where<PrivateMessage, Integer> where = qb.where();
        if ( groupId > 0 ) {
            where.eq("physician_group_id", groupId);
        } else if ( phyId > 0 ) {
            where.eq("sender_id", phyId).or().eq("receiver_id", phyId);
        } else if ( patientId > 0 ) {
            where.eq("patient_id", patientId);
        } else {
            throw new Exception("Insufficient params. !phyId && !groupID");
        }
        // Each row is updated on its own with no transaction here, so an exception partway leaves
        // the earlier messages already hidden.
        for (PrivateMessage msg : qb.query()) {
            msg.hidden = true;
            mDatabaseHelper.getPrivateMessageDao().update(msg);
        }
    }

    /**
     * Asks the server for the users whose ids are in users, sent as the array's JSON text under
     * "ids", and stores each returned record through ModelSync.syncPhysician. The reply text is
     * returned directly, so this waits for the network round trip; a null array sends nothing.
     */
    public static void fetchUsers(JSONArray users) throws Exception {
        if (users == null) return;
        List params = new ArrayList<>();
        params.add(new BasicNameValuePair("ids", users.toString()));
        String json = ServerApi.postParamsForText("user/getUsers", params);
        ServerResponse response = new ServerResponse(json);
        // The reply payload is cast to JSONArray, so a server answer of any other shape throws
        // ClassCastException out of this method.
        JSONArray physicians = (JSONArray)response.response;
        for(int i=0;i<physicians.length();i++) {
            ModelSync.syncPhysician(physicians.getJSONObject(i), App.getDatabaseHelper());
        }
    }

    /**
     * Returns whole years of age as of today. month goes straight into Calendar.set, so it is
     * zero-based (0 is January).
     */
    public static int calculateAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dob.set(year, month, day);

        // Starts from the year difference and takes one off below when this year's birthday is
        // still ahead, by month or, within the same month, by day: a difference of 30 with the
        // birth month not yet reached gives 29.
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * True only when the runtime check reports perm as granted for this context's app.
     */
    public static boolean hasPermission(Context context, String perm) {
        return (ContextCompat.checkSelfPermission(context,perm) == PackageManager.PERMISSION_GRANTED);
    }

    public static void openLink(String url, Activity activity) {
        if (url == null || url.length() == 0) return;

        // Email link
        if (url.startsWith("mailto:") || Patterns.EMAIL_ADDRESS.matcher(url).matches()) {
            sendEmail(url, activity);
        }
        // Phone link
        else if (url.startsWith("tel://")) {
            CallHelper.placeDirectCall(activity, url.replace("tel://", "").trim());
        }
        // Phone link
        else if (url.startsWith("tel:")) {
            CallHelper.placeDirectCall(activity, url.replace("tel:", "").trim());
        }
        // Dynamic token link
        else if (url.toLowerCase().contains("$token")) {
            openTokenLink(url, activity);
        } else {
            // Only plain web links need a live activity at this point; placeholders are filled and
            // $% restored before the web view opens.
            if (activity == null || activity.isFinishing()) return;
            String actualURL = LinkActions.resolveLink(url, activity);
            new WebViewActivity.WebViewBuilder(activity).open(actualURL);
        }
    }

    /**
     * Fetches an OAuth access token and opens the link with the token in place of the $token
     * marker. Placeholders are filled first, and the work goes on only while the result still
     * contains $token.
     */
    private static void openTokenLink(String url, Activity activity) {
        String pts = replacePlaceholders(url, activity);
        if (pts.toLowerCase().contains("$token")) {
            // Supported forms: $token or $token{client id,client secret,host,oauth path,grant type}
            String client_id = "YOUR_CLIENT_ID";
            String client_secret = "YOUR_CLIENT_SECRET";
            String path = "https://portal.example";
            String grant_type = "http://platform.example/grants/api_key";
            String oauth_path = "oauth/v2/token";
            String prefix, postfix;
            // indexOf("$token{") is case-sensitive, and closeI is the first } anywhere in the
            // text, so the brace form is used only when that } comes after the marker.
            int tokenI = pts.indexOf("$token{");
            int closeI = pts.indexOf("}");
            // if contains $token{....}
            if (tokenI < closeI && tokenI != -1 && closeI != -1) {
                prefix = pts.substring(0, tokenI);
                postfix = pts.substring(closeI + 1);
                // Skips the 7 characters of "$token{" to reach the comma list: "$token{id,secret}"
                // yields kv = [id, secret].
                String tagv = pts.substring(tokenI + 6 + 1, closeI);
                String[] kv = tagv.split(",");
                // Cases fall through: with n values the first n fields are set in the order client
                // id, secret, host, path, grant type. Two values set client_id and client_secret
                // and keep the other three; more than five values set none.
                switch (kv.length) {
                    case 5:
                        grant_type = kv[4];
                    case 4:
                        oauth_path = kv[3];
                    case 3:
                        path = kv[2];
                    case 2:
                        client_secret = kv[1];
                    case 1:
                        client_id = kv[0];
                    default:
                        break;
                }
            } else {
                // Bare form: the 6-character $token word, found case-insensitively, is cut out,
                // and the token will go between prefix and postfix.
                int i = pts.toLowerCase().indexOf("$token");
                pts.length();
                prefix = pts.substring(0, i);
                postfix = pts.substring(i + 6);
            }
            // The API key comes from the stored accessCode preference and is decrypted; if
            // decryption throws, the stored value is kept as it is, untrimmed.
            String api_key = App.getStringPrefOrEmpty("accessCode");
            try {
                api_key = App.decryptValue(api_key);
                api_key = api_key.trim();
            } catch (Exception ignored) {}
            final String prePref = prefix;
            final String postPref = postfix;
            // Add parameters based on the token and api key
            String token_path = String.format("%s/%s?grant_type=%s&client_id=%s&client_secret=%s&api_key=%s",
                    path, oauth_path, grant_type, client_id, client_secret, api_key);

            // The progress dialog is cancelled in both callbacks, so it closes whether the request
            // succeeds or fails.
            ProgressDialog progress = ProgressDialog.show(activity, "", "Please wait");
            // The token URL is requested under /api.php/, with the server's common parameters
            // added.
            Call<ResponseBody> call = RetrofitFactory.createApi(ApiClient.class).callDynamicLink("/api.php/" + token_path, ServerApi.addCommonParams(null));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (progress != null && progress.isShowing()) {
                        progress.cancel();
                    }
                    try {
                        // A missing body, non-JSON text or an absent access_token all land in the
                        // catch and show an error toast instead of opening anything.
                        String resp = response.body().string();
                        JSONObject obj = new JSONObject(resp);
                        final String token = obj.getString("access_token");
                        // $% sequences become $ only after the token is spliced in, matching the
                        // order resolveLink uses.
                        String url = restoreDollarSigns(String.format("%s%s%s", prePref, token, postPref));
                        // The activity may have finished while the request ran, so the web view
                        // opens only if it is still alive.
                        if (activity != null && !activity.isFinishing()) {
                            new WebViewActivity.WebViewBuilder(activity).open(url);
                        }
                    } catch (Exception e) {
                        App.showErrorToast("Error", activity);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progress != null && progress.isShowing()) {
                        progress.cancel();
                    }
                    App.showErrorToast("Error opening url. Please try again.", activity);
                }
            });
        }
    }

    /**
     * Fills $hid, $phyid and $baseurl first, then turns $% into $. The reverse order would let an
     * escaped $%hid become $hid and then be substituted.
     */
    public static String resolveLink(String uri, Context context) {
        uri = replacePlaceholders(uri, context);
        uri = restoreDollarSigns(uri);
        return uri;
    }

    /**
     * Shows a dialog saying perm is needed; its Settings button opens this app's details page in
     * system settings, where it can be granted.
     */
    public static void showPermissionRationale(final AppCompatActivity activity, String perm) {
        App.showPositiveDialog(activity
                , "Alert"
                , "Requires " + perm + " permission. Enable in settings"
                , "Settings"
                , "Cancel"
                , new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            App.showErrorToast("Error", App.getAppContext());
                        }
                    }
                });
    }

    /**
     * Accepts a bare address or any mailto: link; anything else gets an error toast. Nothing is
     * sent until the user confirms the unsecured-email warning.
     */
    public static void sendEmail(String email, Context context) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() && !email.startsWith("mailto:")) {
            App.showErrorToast("Invalid email format", App.getAppContext());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Email anyway?");
        builder.setMessage("Unsecured email - WARNING!!! Patient information not protected!");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A mailto: link keeps its own recipients and gains a subject query parameter
                    // for ACTION_SENDTO. A bare address goes through ACTION_SEND with the rfc822
                    // type so email apps are offered, and gets its recipient and subject as
                    // extras.
                    Intent intent = email.startsWith("mailto:")
                            ? new Intent(Intent.ACTION_SENDTO, Uri.parse(email).buildUpon().appendQueryParameter("subject", "Non-Secure Email").build())
                            : new Intent(Intent.ACTION_SEND);

                    if (!email.startsWith("mailto:")) {
                        intent.setType("message/rfc822");

                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Non-Secure Email");
                    }

                    // When no app handles the intent, startActivity throws, and the user is told
                    // no email client is installed.
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    App.showErrorToast("Error", App.getAppContext());
                }
            }
        });
        builder.setNegativeButton("No", null);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Lowercases and replaces each space with an underscore: "Family Practice" becomes
     * "family_practice"; other whitespace is kept.
     */
    public static String toSlug(String name) {
        return name.toLowerCase().replaceAll(" ", "_");
    }

    /**
     * Turns each $% into a single $, letting $% stand for a literal dollar sign that placeholder
     * filling skips, because a placeholder needs a word character right after the $.
     */
    private static String restoreDollarSigns(String uri) {
        String regex = "\\$%";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(uri);
        // In the replacement string \$ is an escaped $, since a bare $ would start a group
        // reference.
        return matcher.replaceAll("\\$");
    }

    /**
     * Replaces the known placeholders case-insensitively: $hid with the stored hospital id (0 if
     * unset), $phyid with the user id and $baseurl with the stored server URL. Unknown $words are
     * left alone.
     */
    private static String replacePlaceholders(String uri, Context context) {
        Pattern patIdentifiers = Pattern.compile("\\$\\w+");
        Matcher matchIdentifiers = patIdentifiers.matcher(uri);

        // The matcher scans the original text, so each occurrence triggers a replaceAll of every
        // copy; later matches of the same name find nothing left to replace.
        while (matchIdentifiers.find()) {
            switch (matchIdentifiers.group().toLowerCase()) {
                case "$hid":
                    uri = uri.replaceAll("(?i)\\$hid", String.valueOf(App.getIntPref("hospital_id", 0, context)));
                    break;
                case "$phyid":
                    uri = uri.replaceAll("(?i)\\$phyid", String.valueOf(App.getUserId(context)));
                    break;
                case "$baseurl":
                    uri = uri.replaceAll("(?i)\\$baseurl", App.getStringPref("appServerUrl", "", context));
                default:
                    break;
            }
        }
        return uri;
    }
}
