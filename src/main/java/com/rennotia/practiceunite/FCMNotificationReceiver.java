/*
 * Receives Firebase Cloud Messaging data messages and turns them into tray notifications.
 * onMessageReceived copies the message data into a Bundle, handles the wipe text and the "c"
 * settings payload, and bumps the badge. It then hands the Bundle to showNotification and starts
 * the sync service. showNotification reads the numeric type in "t" to pick a light colour, a group
 * key that doubles as the notification id, and the screen to open, and it asks
 * getSoundForNotification for a sound chosen from hospital components in the local database. Alert
 * texts are collected per group in the shared App.pendingBundle, so a grouped notification lists
 * the earlier messages of its group too.
 */
package com.rennotia.practiceunite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.NotificationSounds;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.util.AuthUtil;
import com.rennotia.practiceunite.util.IdGenerator;
import com.rennotia.practiceunite.util.NotificationAcknowledge;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FCMNotificationReceiver extends FirebaseMessagingService {
    /**
     * Used when no sound can be resolved or resolving it throws; it plays the system's default
     * notification sound through NotificationSounds rather than through the notification builder.
     */
    private void playDefaultSound() {
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationSounds.playUri(defaultUri);
    }

    /**
     * Returns the component name for the first physician whose first_name, one space and last_name
     * appear anywhere in the alert text, or null if none match. The map is a HashMap, so when
     * several physicians match, which one wins depends on iteration order. A null alert throws
     * inside the try, and that exception or any database error is caught and gives null.
     */
    private String findPhysicianComponentName(String alert) {
        try {
            Map<Physician, HospitalComponent> m = getPhysicianComponents();
            for (Physician p : m.keySet()) {
                if (alert.contains(p.first_name + " " + p.last_name)) {
                    Log.i("FCMNotificationReceiver", "This is new Lab result notification");
                    return m.get(p).name;
                }
            }
            return null;
        } catch (Exception ex) {
            Log.i("FCMNotificationReceiver", "Exception is " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // Copies every data entry into a Bundle so the rest of the flow and the activity intents
        // can carry it as extras; a message with no data gives an empty Bundle and a null alert.
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }

        String alertText = extras.getString("alert");
        // A remote wipe is signalled by the alert text exactly equalling the PU_WipeMessage string
        // resource. The app is reset and the method returns before any breadcrumb, badge,
        // notification or sync, and a reset failure is only printed.
        if (alertText != null && alertText.equals(getResources().getString(R.string.PU_WipeMessage))) {
            try {
                AuthUtil.resetApp(
                        FCMNotificationReceiver.this,
                        App.getDatabaseHelper()
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        App.saveBreadcrumb(getResources().getString(R.string.notification), this);

        // handle the settings sent in the "c" payload
        try {
            // The optional "c" value must be a JSON object. If it has a "logout" key the app is
            // reset and nothing is shown; otherwise every top-level key and value is written as an
            // app preference, leaving the value's JSON type to App.setPref. Malformed JSON is
            // printed and ignored, and the notification is still shown.
            if (extras.getString("c") != null) {
                JSONObject j = new JSONObject(extras.getString("c"));
                if (j.has("logout")) {
                    AuthUtil.resetApp(
                            FCMNotificationReceiver.this,
                            App.getDatabaseHelper()
                    );
                    return;
                } else {
                    Iterator keys = j.keys();
                    while (keys.hasNext()) {
                        // loop to get the dynamic key
                        String currentDynamicKey = (String) keys.next();

                        // get the value of the dynamic key
                        Object currentDynamicValue = j.get(currentDynamicKey);

                        // store each key and value as a preference
                        App.setPref(currentDynamicKey, currentDynamicValue, App.getAppContext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Test builds leave the badge count untouched.
        if (!App.isTestBuild) {
            App.incrementBadgeCount();
        }

        // The notification is built before the sync service starts, so an exception from
        // showNotification, such as one for a missing or non-numeric "t", leaves this method
        // before the sync service is started.
        showNotification(App.getAppContext(), extras);
        App.startSyncService(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stores each refreshed FCM registration token under the "pushToken" preference, replacing
        // the previous one.
        App.setStringPref("pushToken", token, App.getAppContext());
    }

    /**
     * Show a notification in the Android notifications tray.
     * @param context - Android Context
     * @param extras - Bundle
     * @return Intent Created Intent
     */
    public Intent showNotification(Context context, Bundle extras) {
        // Returns the Intent of the screen the notification opens, or null for Secure Text
        // messages, which use a PendingIntent of two activities instead.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // build the notification
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setAutoCancel(true);
        b.setSmallIcon(R.drawable.ic_notification_icon);
        Bitmap large_icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.notification_large_icon);
        b.setLargeIcon(large_icon);
        b.setCategory("msg");
        b.setColor(ContextCompat.getColor(context, R.color.notification_icon));
        // All notifications go to the "uniphy-default" channel; on Android 8.0 and later the
        // channel's settings, not the builder's, decide the notification's own sound and
        // vibration.
        b.setChannelId("uniphy-default");

        // sound + vibrations
        try {
            NotificationSounds.SoundInfo sound = getSoundForNotification(extras);
            if (sound != null) {
                // Because Android 8.0+ ignores the builder's sound, the sound is played directly
                // through NotificationSounds there, and also on older versions when the
                // notification_use_media_player preference is set. Otherwise the sound's resource
                // URI and vibration pattern are put on the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || App.getBooleanPref("notification_use_media_player", false, this)) {
                    NotificationSounds.playSound(sound);
                    // Set sound to null so that the notification doesn't play it
                    b.setVibrate(new long[]{});
                    b.setSound(null);
                } else {
                    b.setSound(sound.getResourceUri());
                    b.setVibrate(sound.getVibratePattern());
                }
            } else {
                Log.e("FCMNotificationReceiver", "Sound is null, playing device default notification sound");
                playDefaultSound();
            }
        } catch (Exception e) {
            // A failure while looking up the sound, such as a database error, is reported and the
            // default sound is played instead.
            App.reportError("FCMNotificationReceiver", e, "Error getting sound for notification");
            playDefaultSound();
        }

        // build expandable text
        NotificationCompat.InboxStyle bigText = new NotificationCompat.InboxStyle();
        bigText.setBigContentTitle("Touch to open the app.");
        // Intent for cancel action. Called when notification is dismissed.
        Intent cancelNotificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        // Target of the "OK" action added below.
        Intent ackIntent = new Intent(context, NotificationAcknowledge.class);
        Intent mainIntent = null;
        PendingIntent pi = null;
        String title = extras.getString("alert");
        // key names the message group and, parsed as an int, is the notification id, so each new
        // notification of a group replaces the previous one in the tray. It stays "0" for types
        // that have no group.
        String key = "0";
        Bundle pendingBundle;
        ArrayList<String> messages;

        // App.pendingBundle holds the alert texts shown so far for each group key. When it is null
        // a local Bundle is used instead, so the list starts empty and is not kept beyond this
        // call.
        Bundle pb = App.pendingBundle;
        if (pb == null) {
            pb = new Bundle();
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // "t" must be present and numeric, or parseInt throws out of this method. Types 1, 2, 6
        // and 8 form group 991, types 3, 4, 7 and 10 group 992, type 5 group 993 and type 9 group
        // 994. Any other type, such as 11, opens the home screen under id 0 with no message list
        // and no custom light.
        switch (Integer.parseInt(extras.getString("t"))) {
            case 1:
            case 2:
            case 6:
            case 8:
                // This group's LED colour comes from the new_color preference, defaulting to blue;
                // the other groups use fixed colours.
                int defaultColor = App.getIntPref("new_color", Color.BLUE, this);

                b.setLights(defaultColor, 100, 300);

                key = "991";
                cancelNotificationIntent.putExtra("key", key);
                pendingBundle = pb;
                // Appends this alert to the group's saved list and shows every line in the inbox
                // style. For example, with two earlier alerts stored under "991", a third makes
                // the list three long, all three lines are shown and the content info reads "3".
                messages = pendingBundle.getStringArrayList(key);

                if (messages == null) {
                    messages = new ArrayList<>();
                }

                messages.add(title);

                for (String message : messages) {
                    bigText.addLine(message);
                }

                // Writing the list back keeps it in the pending bundle for the next notification
                // of this group.
                pendingBundle.putStringArrayList(key, messages);

                // Alerts containing "CEO Connect" open the home screen with the extras. All others
                // build a PendingIntent directly, so pi is non-null and the stack builder is
                // skipped further down.
                if (title.contains("CEO Connect")) {
                    // CEO Connect message
                    mainIntent = new Intent(this, HomeActivity_.class);
                    mainIntent.putExtra("notification", extras);
                    // Adds the Intent to the stack
                    stackBuilder.addNextIntent(mainIntent);

                } else {
                    // Secure Text messages
                    int id = IdGenerator.nextId();
                    // Opens home with the secure text screen on top of it. A fresh request code
                    // from IdGenerator keeps this PendingIntent separate from earlier ones, and
                    // FLAG_ONE_SHOT lets it fire once. mainIntent stays null here, so null is
                    // returned.
                    pi = PendingIntent.getActivities(
                        context,
                        id,
                        new Intent[] {
                            HomeActivity_.newHomeBuilder(context).get(),
                            SecureTextActivity_.intent(context).get(),
                        },
                        PendingIntent.FLAG_ONE_SHOT
                    );
                }

                b.setContentInfo(String.valueOf(messages.size()));
                b.setStyle(bigText);
                break;
            case 3:
            case 4:
            case 7:
            case 10:
                b.setLights(Color.GREEN, 100, 300);

                key = "992";
                cancelNotificationIntent.putExtra("key", key);
                pendingBundle = pb;
                messages = pendingBundle.getStringArrayList(key);

                if (messages == null) {
                    messages = new ArrayList<>();
                }

                messages.add(title);

                for (String message : messages) {
                    bigText.addLine(message);
                }

                pendingBundle.putStringArrayList(key, messages);

                // Adds the back stack
                stackBuilder.addParentStack(ConsultPickerActivity_.class);
                // addParentStack adds the parent activities declared for ConsultPickerActivity_,
                // so going back from the opened screen passes through those parents.
                mainIntent = new Intent(this, ConsultPickerActivity_.class);
                mainIntent.putExtra("notification", extras);
                // Adds the Intent to the top of the stack
                stackBuilder.addNextIntent(mainIntent);

                b.setContentInfo(String.valueOf(messages.size()));
                b.setStyle(bigText);
                break;
            case 5:
                b.setLights(Color.CYAN, 100, 300);

                key = "993";
                cancelNotificationIntent.putExtra("key", key);
                pendingBundle = pb;
                messages = pendingBundle.getStringArrayList(key);

                if (messages == null) {
                    messages = new ArrayList<>();
                }

                messages.add(title);

                for (String message : messages) {
                    bigText.addLine(message);
                }

                // Adds the back stack
                stackBuilder.addParentStack(AlertsActivity_.class);
                // Group 993 opens AlertsActivity_ with the full extras; its message list is
                // handled the same way as in the other groups.
                mainIntent = new Intent(this, AlertsActivity_.class);
                mainIntent.putExtra("notification", extras);
                // Adds the Intent to the top of the stack
                stackBuilder.addNextIntent(mainIntent);
                pendingBundle.putStringArrayList(key, messages);

                b.setContentInfo(String.valueOf(messages.size()));
                b.setStyle(bigText);
                break;
            case 9:
                b.setLights(Color.GREEN, 100, 300);

                key = "994";
                cancelNotificationIntent.putExtra("key", key);
                pendingBundle = pb;
                messages = pendingBundle.getStringArrayList(key);

                if (messages == null) {
                    messages = new ArrayList<>();
                }

                messages.add(title);

                for (String message : messages) {
                    bigText.addLine(message);
                }

                // Adds the back stack
                stackBuilder.addParentStack(EngagementActivity_.class);
                // Type 9 opens EngagementActivity_ under key 994 and uses the same green light as
                // group 992.
                mainIntent = new Intent(this, EngagementActivity_.class);
                mainIntent.putExtra("notification", extras);
                // Adds the Intent to the top of the stack
                stackBuilder.addNextIntent(mainIntent);
                pendingBundle.putStringArrayList(key, messages);

                b.setContentInfo(String.valueOf(messages.size()));
                b.setStyle(bigText);
                break;
            default:
                // Adds the back stack
                stackBuilder.addParentStack(HomeActivity_.class);
                // Ungrouped types open the home screen, and key is set to "0" so they all share
                // notification id 0, each replacing the last.
                mainIntent = new Intent(this, HomeActivity_.class);
                mainIntent.putExtra("notification", extras);
                // Adds the Intent to the top of the stack
                stackBuilder.addNextIntent(mainIntent);
                key = "0";
                break;
        }

        // Only the Secure Text branch sets pi, so every other branch uses the stack builder's
        // intents as the tap action. Request code 0 with FLAG_UPDATE_CURRENT means that when an
        // earlier PendingIntent matches these intents, its extras are replaced with the current
        // ones.
        if (pi == null) {
            pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // A fresh request code with FLAG_CANCEL_CURRENT gives the dismiss broadcast its own
        // PendingIntent, carrying this notification's group key.
        PendingIntent piDismiss = PendingIntent.getBroadcast(context, IdGenerator.nextId(), cancelNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        b.setDeleteIntent(piDismiss);
        b.setPriority(1);
        // if SDK is less than 21, broadcast locally that a notification was received
        if (Build.VERSION.SDK_INT < 21) {
            Intent intent = new Intent("pushNotificationReceived");
            intent.putExtra("alert", extras.getString("alert"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            // On API 21 and later, a local broadcast is sent only when the stored "pin" preference
            // equals "new", ignoring case, and it carries that flag instead of the alert text.
            String pin = App.getStringPref("pin", "", App.getAppContext());
            if (pin.equalsIgnoreCase("new")) {
                Intent intent = new Intent("pushNotificationReceived");
                intent.putExtra("pin", "new");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        b.setPriority(1);
        // The "OK" action broadcasts to NotificationAcknowledge with its own request code, so each
        // notification's action is a separate PendingIntent.
        b.addAction(0, "OK", PendingIntent.getBroadcast(
                        context,
                        IdGenerator.nextId(),
                        ackIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                )
        );
        b.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT
        ));
        // pi replaces the content intent set just above, so a tap opens the screen chosen by the
        // type switch.
        b.setContentIntent(pi);
        b.setAutoCancel(true);
        b.setContentTitle(title);

        // when isDebugLogging is set, type 1 notifications are not shown
        if (App.isDebugLogging) {
            if (Integer.parseInt(extras.getString("t")) != 1) {
                // key is parsed as the notification id, so "992" posts id 992. With debug logging
                // on, a type 1 alert has still been added to group 991's saved list above, but it
                // is not posted.
                notificationManager.notify(Integer.valueOf(key), b.build());
            }
        } else {
            notificationManager.notify(Integer.valueOf(key), b.build());
        }

        return mainIntent;
    }

    /**
     * Maps physicians to the hospital component of each menu item named "physician". The item's
     * value holds the physician id as a decimal string, and a non-numeric value makes parseInt
     * throw out of the method. Items whose component or physician row is missing are skipped.
     */
    public Map<Physician, HospitalComponent> getPhysicianComponents() throws Exception {
        List<HospitalComponentMenuItem> menuItems =  App.getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder()
                .where().eq("name", "physician").query();
        Map<Physician, HospitalComponent> m = new HashMap<>();
        for (HospitalComponentMenuItem menuItem : menuItems) {
            HospitalComponent component = App.getDatabaseHelper().getHospitalComponentDao().queryForId(
                    menuItem.hospital_component.id);
            Physician physician = App.getDatabaseHelper().getPhysicianDao().queryForId(
                    Integer.parseInt(menuItem.value));
            if (component != null && physician != null) {
                m.put(physician, component);
            }
        }
        return m;
    }

    /**
     * Returns the name of the component linked to the first menu item named "physician", or null
     * when there are no such items. A failed lookup, including a missing component row whose name
     * cannot be read, is reported and also gives null; type 8 uses this name.
     */
    public String findLabsComponentName() {
        try {
            List<HospitalComponentMenuItem> menuItems = App.getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder()
                    .where().eq("name", "physician").query();
            if (menuItems.size() == 0) {
                return null;
            }
            return App.getDatabaseHelper().getHospitalComponentDao().queryForId(
                    menuItems.get(0).hospital_component.id).name;
        } catch (Exception e) {
            App.reportError("FCMNotificationReceiver", e, "Error finding labs component");
            return null;
        }
    }

    /**
     * Returns every menu item pointing at the component, possibly an empty list, or null if the
     * query throws.
     */
    public List<HospitalComponentMenuItem> getMenuItemsForComponent(HospitalComponent component) {
        try {
            return App.getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder()
                    .where().eq("hospital_component_id", component.id)
                    .query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the "Secure Text" components that have no menu items at all, in query order;
     * getSoundForNotification uses the first of them when no physician matches the alert.
     */
    public List<HospitalComponent> getUnlinkedSecureTextComponents() throws Exception {
        List<HospitalComponent> components = App.getDatabaseHelper().getHospitalComponentDao().queryForEq("type", "Secure Text");
        List<HospitalComponent> res = new ArrayList<>();
        for (HospitalComponent component : components) {
            List<HospitalComponentMenuItem> menuItems = getMenuItemsForComponent(component);
            if (menuItems.size() == 0) {
                res.add(component);
            }
        }
        return res;
    }

    /**
     * Picks a sound for the type in "t", or returns null so the caller plays the device default.
     * Each database-backed case takes the first component of a matching type and asks
     * NotificationSounds for its sound under a new, receipt or reminder condition. For example,
     * type 4 takes the first "Consult" component's name with ConditionReciept. Types outside 1 to
     * 11 match no case and return null.
     */
    public NotificationSounds.SoundInfo getSoundForNotification(Bundle extras) throws Exception {
        NotificationSounds.SoundInfo sound = null;
        List<HospitalComponent> components = null;
        int notificationType = Integer.parseInt(extras.getString("t"));

        switch (notificationType) {
            // Types 1, 2 and 6 prefer the component of a physician named in the alert, always with
            // ConditionNew; only the fallback to an unlinked Secure Text component changes the
            // condition by type.
            case 1: {
                String componentName = findPhysicianComponentName(extras.getString("alert"));

                if (componentName != null) {
                    sound = NotificationSounds.getSound(componentName, NotificationSounds.ConditionType.ConditionNew);
                } else {
                    components = getUnlinkedSecureTextComponents();
                    if (components.size() > 0) {
                        sound = NotificationSounds.getSound(
                                components.get(0).name, NotificationSounds.ConditionType.ConditionNew);
                        Log.i("FCMNotificationReceiver", "name of the component" + components.get(0).name);
                    } else {
                        return null;
                    }
                }
                break;
            }
            case 2: {
                String componentName = findPhysicianComponentName(extras.getString("alert"));

                if (componentName != null) {
                    sound = NotificationSounds.getSound(componentName, NotificationSounds.ConditionType.ConditionNew);
                } else {
                    components = getUnlinkedSecureTextComponents();
                    if (components.size() > 0) {
                        sound = NotificationSounds.getSound(
                                components.get(0).name, NotificationSounds.ConditionType.ConditionReciept);
                        Log.i("FCMNotificationReceiver", "name of the component" + components.get(0).name);
                    } else {
                        return null;
                    }
                }
                break;
            }
            case 3: {
                components = App.getDatabaseHelper().getHospitalComponentDao().queryForEq("type", "Consult");
                if (components.size() > 0) {
                    sound = NotificationSounds.getSound(
                            components.get(0).name, NotificationSounds.ConditionType.ConditionNew);
                    Log.i("FCMNotificationReceiver", "name of the component" + components.get(0).name);
                } else {
                    return null;
                }
                break;
            }
            case 4: {
                components = App.getDatabaseHelper().getHospitalComponentDao().queryForEq("type", "Consult");
                if (components.size() > 0) {
                    sound = NotificationSounds.getSound(
                            components.get(0).name, NotificationSounds.ConditionType.ConditionReciept);
                    Log.i("FCMNotificationReceiver", "name of the component" + components.get(0).name);
                } else {
                    return null;
                }
                break;
            }
            case 5: {
                components = App.getDatabaseHelper().getHospitalComponentDao().queryForEq("type", "Alerts");
                if (components.size() > 0) {
                    sound = NotificationSounds.getSound(
                            components.get(0).name, NotificationSounds.ConditionType.ConditionNew);
                    Log.i("FCMNotificationReceiver", "name of the component" + components.get(0).name);
                } else {
                    return null;
                }
                break;
            }
            case 6: {
                String componentName = findPhysicianComponentName(extras.getString("alert"));

                if (componentName != null) {
                    sound = NotificationSounds.getSound(componentName, NotificationSounds.ConditionType.ConditionNew);
                } else {
                    components = getUnlinkedSecureTextComponents();
                    if (components.size() > 0) {
                        sound = NotificationSounds.getSound(
                                components.get(0).name, NotificationSounds.ConditionType.ConditionReminder);
                        Log.i("FCMNotificationReceiver", "name of the component" + components.get(0).name);
                    } else {
                        return null;
                    }
                }
                break;
            }
            case 7: {
                components = App.getDatabaseHelper().getHospitalComponentDao().queryForEq("type", "Consult");
                if (components.size() > 0) {
                    sound = NotificationSounds.getSound(
                            components.get(0).name, NotificationSounds.ConditionType.ConditionReminder);
                    Log.i("FCMNotificationReceiver", "name of the component" + components.get(0).name);
                } else {
                    return null;
                }
                break;
            }
            case 8: {
                // Type 8 uses the component name found by findLabsComponentName.
                String componentName = findLabsComponentName();

                if (componentName != null) {
                    sound = NotificationSounds.getSound(componentName, NotificationSounds.ConditionType.ConditionNew);
                } else {
                    return null;
                }
                break;
            }
            case 9: {
                // Type 9 uses the first "Feed" component.
                List<HospitalComponent> engagementComponents = App.getDatabaseHelper().getHospitalComponentDao().queryForEq("type", "Feed");

                if (engagementComponents.size() > 0) {
                    sound = NotificationSounds.getSound(
                            engagementComponents.get(0).name, NotificationSounds.ConditionType.ConditionNew);
                } else {
                    return null;
                }

                break;
            }
            case 10: {
                // Types 10 and 11 need no database: 10 is silent with no vibration, and 11 uses
                // the fixed H911 sound.
                sound = NotificationSounds.SoundInfo.create("No Sounds & No Vibrate", NotificationSounds.SoundType.NoVibrate, "No Sounds & No Vibrate", false);
                break;
            }
            case 11: {
                sound = NotificationSounds.SoundInfo.create("H911", NotificationSounds.SoundType.H911, "firebell", true);
                break;
            }
        }
        return sound;
    }
}
