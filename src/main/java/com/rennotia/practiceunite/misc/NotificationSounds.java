/*
 * Resolves which notification sound and vibration setting applies to each component and condition,
 * and plays it. A stored setting is either a JSON object with "sound", "vibrate" and "reminders"
 * members or a bare sound name, so reading tries JSON first and falls back to treating the whole
 * string as a name. Preference keys are a condition label plus "_sound", and the same keys index
 * the built-in default bundles. Every playback entry point first calls initPlayer, which tears
 * down the one shared MediaPlayer, so only one sound plays at a time; releasePlayer frees it when
 * playback is no longer needed.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSounds {

    /**
     * The labels are display text only; preference keys come from buildConditionLabel, which
     * switches on the constant rather than reading its label.
     */
    public static enum ConditionType {
        ConditionNew("New"),
        ConditionReminderIntervals("# Reminders | Interval"),
        ConditionReminder("Receipt Reminder"),
        ConditionReciept("Receipt Confirmation"),
        ConditionNone("");

        String label;
        ConditionType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Sounds are looked up by their display name in getAllSounds, not by this type, so two entries
     * may share a type.
     */
    public static enum SoundType {
        DoubleBell,
        Telegraph,
        Bell,
        Horn,
        Chime,
        FireBell,
        Andromeda,
        Carbon,
        Helium,
        Orion,
        Osmium,
        Phobos,
        Procyon,
        Pyxis,
        Tethys,
        Titania,
        Silence,
        NoMessages,
        NoVibrate,
        H911
    }

    private static String tag = "SoundsManager";
    /**
     * Shared by all playback methods; replaced by initPlayer before each sound and set to null by
     * releasePlayer.
     */
    private static MediaPlayer player;


    /**
     * Linear, exact and case-sensitive match on display name over a freshly built list, returning
     * null when nothing matches; for example "Silence" does not match "Silence (Vibrate Only)".
     */
    private static SoundInfo findSound(String soundName) {
        List<SoundInfo> allSounds = NotificationSounds.getAllSounds();
        for(SoundInfo soundInfo: allSounds) {
            if (soundInfo.name.equals(soundName)) {
                return soundInfo;
            }
        }
        return null;
    }

    /**
     * Falls back in three steps: the JSON "sound" member, then the whole string as a bare name,
     * then DoubleBell. For "Chime" the JSON parse throws, the first lookup is skipped, and
     * findSound("Chime") succeeds.
     */
    private static SoundInfo parseSound(String storedValue) {
       SoundInfo res = null;
        try {
            JSONObject configs = new JSONObject(storedValue);
            String name = configs.getString("sound");
            res = findSound(name);
        } catch (JSONException e) {
            // The parse failure is only printed, not rethrown, so bare-name settings reach the
            // next lookup.
            e.printStackTrace();
        }

        if (res == null) {
            // Probably older config format
            res = findSound(storedValue);
        }

        if (res == null) {
            res = getDefaultSound();
        }
        return res;
    };

    /**
     * For example ("Consult", ConditionReminder) gives "Consult Reminder".
     * ConditionReminderIntervals and ConditionNone both give "", so their key becomes just
     * "_sound".
     */
    public static String buildConditionLabel(String componentType, ConditionType condtype) {
        switch (condtype) {
            case ConditionNew:
                return "New " + componentType;
            case ConditionReminderIntervals:
                break;
            case ConditionReminder:
                return componentType + " Reminder";
            case ConditionReciept:
                return componentType + " Receipt Confirmation";
            case ConditionNone:
                break;
        }
        return "";
    }

    /**
     * For example ("Secure Text", ConditionNew) gives "New Secure Text_sound", which matches a key
     * in both default bundles.
     */
    public static String soundKey(String componentType, ConditionType condtype) {
        String label = buildConditionLabel(componentType, condtype);
        String key = label + "_sound";
        return key;
    }

    private static SoundInfo getDefaultSound() {
        return findSound("DoubleBell");
    }

    /**
     * Name-only defaults read by getSoundNameOrDefault, getSoundSetting and getSoundNames; the
     * keys must match what soundKey builds or the default is never found.
     */
    public static Bundle getDefaultSounds() {
        Bundle bundle = new Bundle();
        bundle.putString("New Alerts_sound", "FireBell");
        bundle.putString("New Consult_sound", "Telegraph");
        bundle.putString("Consult Receipt Confirmation_sound", "Bell");
        bundle.putString("Consult Reminder_sound", "Chime");
        bundle.putString("New Secure Text_sound", "DoubleBell");
        bundle.putString("Secure Text Reminder_sound", "Telegraph");
        bundle.putString("Secure Text Receipt Confirmation_sound", "Chime");
        return bundle;
    }

    /**
     * JSON-format defaults read by getSound and getSoundConfig. The "reminders" arrays are stored
     * here but not read anywhere in this class.
     */
    public static Bundle getDefaultSoundConfigs() {
        Bundle bundle = new Bundle();
        bundle.putString("New Alerts_sound", "{\"sound\":\"FireBell\",\"vibrate\":true,\"reminders\":[]}");
        bundle.putString("New Consult_sound", "{\"sound\":\"Telegraph\",\"vibrate\":true,\"reminders\":[30,60,90]}");
        bundle.putString("Consult Receipt Confirmation_sound", "{\"sound\":\"Bell\",\"vibrate\":true,\"reminders\":[]}");
        bundle.putString("Consult Reminder_sound", "{\"sound\":\"Chime\",\"vibrate\":true,\"reminders\":[]}");
        bundle.putString("New Secure Text_sound", "{\"sound\":\"DoubleBell\",\"vibrate\":true,\"reminders\":[60,120,180]}");
        bundle.putString("Secure Text Reminder_sound", "{\"sound\":\"Telegraph\",\"vibrate\":true,\"reminders\":[]}}");
        bundle.putString("Secure Text Receipt Confirmation_sound", "{\"sound\":\"Chime\",\"vibrate\":true,\"reminders\":[]}");

        bundle.putString("New Lab Results_sound", "{\"sound\":\"No Sounds & No Vibrate\",\"vibrate\":false,\"reminders\":[]}");
        bundle.putString("New Feed_sound", "{\"sound\":\"Bell\",\"vibrate\":true,\"reminders\":[]}");
        return bundle;
    }

    /**
     * Uses the stored preference first, then the JSON default, and passes the result through
     * parseSound so either stored format works. With no preference for ("Consult", ConditionNew)
     * it reads the Telegraph config and returns the Telegraph entry.
     */
    public static SoundInfo getSound(String componentType, ConditionType type) {
        String soundName = App.getStringPrefOrEmpty(soundKey(componentType, type));
        if (soundName == null || soundName.length() == 0) {
            // Default it
            Bundle defaultSounds = getDefaultSoundConfigs();
            soundName = defaultSounds.getString(soundKey(componentType, type));
        }

        Log.i(tag, "Setting: " + soundName);


        // Null here means neither the preference nor the default bundle has the key, as for
        // ConditionNone.
        if (soundName == null)
            return getDefaultSound();

        SoundInfo res = parseSound(soundName);
        return res;
    }

    /**
     * A null preference passes the first check unchanged but is caught by the second, so the
     * result is always a non-empty name, ending at "DoubleBell".
     */
    private static String getSoundNameOrDefault(String name) {
        String setting = App.getStringPrefOrEmpty(name);

        if (setting != null && setting.length() < 1)
            setting = getDefaultSounds().getString(name);

        if (setting == null || setting.length() < 1)
            setting = "DoubleBell";

        return setting;
    }


    /**
     * Returns a JSONObject when the setting parses and otherwise the raw string, as for an older
     * bare-name setting, so callers must check the type. The preference key is built from
     * itemName, while the default is looked up by componentType.
     */
    public static Object getSoundConfig(String componentType, String itemName, ConditionType condtype) {
        String setting = App.getStringPrefOrEmpty(soundKey(itemName, condtype));
        if (setting == null || setting.length() == 0) {
            // Default it
            Log.i(tag, "Gettign default sound for component type" + componentType);
            Bundle defaultSounds = getDefaultSoundConfigs();
            setting = defaultSounds.getString(soundKey(componentType, condtype));
            if (setting == null || setting.length() == 0) {
                Log.i(tag, "Default sound not found");
                // Reached when the default bundle has no entry for the key. New alerts get Bell
                // with vibration, except Lab Results, which is silent; reminders and receipts are
                // silent with no vibration; everything else gets Bell.
                switch (condtype) {
                    case ConditionNew:
                        if (componentType.equals("Lab Results")) {
                            setting = "{\"sound\":\"No Sounds & No Vibrate\",\"vibrate\":false,\"reminders\":[]}";
                        } else {
                            setting = "{\"sound\":\"Bell\",\"vibrate\":true,\"reminders\":[]}";
                        }
                        break;
                    case ConditionReminder:
                    case ConditionReciept:
                        setting = "{\"sound\":\"No Sounds & No Vibrate\",\"vibrate\":false,\"reminders\":[]}";
                        break;
                    case ConditionReminderIntervals:
                    default:
                        setting = "{\"sound\":\"Bell\",\"vibrate\":true,\"reminders\":[]}";
                        break;
                }
            }
        }
        try {
            JSONObject soundConfig = new JSONObject(setting);
            return soundConfig;
        } catch(JSONException e) {
            Log.e(tag, "Old sound config settings.");
        }
        return setting;
    }

    /**
     * Returns the stored name-only setting for the component and condition, with the same defaults
     * as getSoundNameOrDefault.
     */
    public static String getStoredSound(String componentType, ConditionType type) {
        String key = soundKey(componentType, type);

        String setting = getSoundNameOrDefault(key);
        return setting;
    }

    /**
     * Unlike getSoundNameOrDefault, this builds the key itself and ends at "Bell". It calls
     * length() on the preference without a null check, so it expects a non-null value.
     */
    public static String getSoundSetting(String name) {
        String key = name + "_sound";
        String setting = App.getStringPrefOrEmpty(key);

        if (setting.length() < 1)
            setting = getDefaultSounds().getString(key);

        if (setting == null || setting.length() < 1)
            setting = "Bell";

        return setting;
    }

    /**
     * Rebuilt on every call, and this order is the order getSoundNames shows. The first argument
     * is the lookup name, the third the raw resource used by getResourceUri, and the last whether
     * playNamedSound may vibrate.
     */
    public static List<SoundInfo> getAllSounds() {
        List<SoundInfo> allSounds = new ArrayList<>();
        allSounds.add(SoundInfo.create("DoubleBell", SoundType.DoubleBell, "md_contact", true));
        allSounds.add(SoundInfo.create("Telegraph", SoundType.FireBell, "receipt_confirmation_alarm", true));
        allSounds.add(SoundInfo.create("Bell", SoundType.Bell, "bell", true));
        allSounds.add(SoundInfo.create("Chime", SoundType.Chime, "chime", true));
        allSounds.add(SoundInfo.create("Horn", SoundType.Horn, "horn", true));
        allSounds.add(SoundInfo.create("FireBell", SoundType.FireBell, "firebell", true));
        allSounds.add(SoundInfo.create("Andromeda", SoundType.Andromeda, "andromeda", true));
        allSounds.add(SoundInfo.create("Carbon", SoundType.Carbon, "carbon", true));
        allSounds.add(SoundInfo.create("Helium", SoundType.Helium, "helium", true));
        allSounds.add(SoundInfo.create("Orion", SoundType.Orion, "orion", true));
        allSounds.add(SoundInfo.create("Osmium", SoundType.Osmium, "osmium", true));
        allSounds.add(SoundInfo.create("Phobos", SoundType.Phobos, "phobos", true));
        allSounds.add(SoundInfo.create("Procyon", SoundType.Procyon, "procyon", true));
        allSounds.add(SoundInfo.create("Pyxis", SoundType.Pyxis, "pyxis", true));
        allSounds.add(SoundInfo.create("Tethys", SoundType.Tethys, "tethys", true));
        allSounds.add(SoundInfo.create("Titania", SoundType.Titania, "titania", true));
        allSounds.add(SoundInfo.create("Silence (Vibrate Only)", SoundType.Silence, "silent", true));

        allSounds.add(SoundInfo.create("H911", SoundType.H911, "firebell", true));
        allSounds.add(SoundInfo.create("No Sounds & No Vibrate", SoundType.NoVibrate, "No Sounds & No Vibrate", false));
        allSounds.add(SoundInfo.create("No Messages", SoundType.NoMessages, "No Messages", false));

        return allSounds;
    }

    /**
     * Marks the entry equal to the name-only default with " (Default)"; for ("Consult",
     * ConditionReminder) this yields "Chime (Default)". A null or empty componentType yields an
     * empty list.
     */
    public static List<String> getSoundNames(String componentType, ConditionType condtype) {
        List<String> allSounds = new ArrayList<>();
        Bundle defaultSounds = getDefaultSounds();
        String defaultSound = defaultSounds.getString(soundKey(componentType, condtype));
        if (componentType == null || componentType.length() == 0)
            return allSounds;

        List<SoundInfo> all = getAllSounds();
        for(SoundInfo soundInfo: all) {
            if (soundInfo.name.equals(defaultSound)) {
                allSounds.add(soundInfo.name + " (Default)");
            } else
                allSounds.add(soundInfo.name);
        }
        return allSounds;
    }

    /**
     * Stop is wrapped apart from reset and release, so a stop that throws in a state where
     * stopping isn't allowed still lets the old player be released before a new idle one is made.
     */
    private static void initPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                Log.e(tag, "Error initPlayer: " + e);
            }
            try {
                player.reset();
                player.release();
            } catch (Exception e) {
                Log.e(tag, "Error initPlayer: " + e);
            }
        }
        player = new MediaPlayer();
    }

    public static void playUri(Uri uri) {
        initPlayer();
        startPlayback(uri, player);
    }

    /**
     * Prepares synchronously on the calling thread and sets the notification stream before
     * prepare, which the stream type needs. Any failure is only logged, so callers get no signal
     * that nothing played.
     */
    private static void startPlayback(Uri uri, MediaPlayer mediaPlayer) {
        Context context = App.getAppContext();
        try {
            if (mediaPlayer.isPlaying()) mediaPlayer.reset();   // back to idle state
        }catch (Exception e) {
            Log.e(tag, "Error resetting mediaPlayer " + e);
        }

        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception pe) {
            Log.e(tag, "Exception MediaPlayer datasource " + pe);
        }

    }


    /**
     * A null sound is logged and ignored; vibration follows the sound's own flag.
     */
    public static void playSound(SoundInfo sound) {
        if (sound == null) {
            Log.e(tag, "Sound is null. Can not play sound.");
            return;
        }

        initPlayer();
        playNamedSound(sound.name, player, sound.vibrate);
    }

    public static void playSoundConfig(String config) {
        initPlayer();
        playFromConfig(config, player);
    }

    /**
     * optString defaults to the whole string and vibrate defaults to true. A string that isn't
     * JSON is treated as a bare sound name with vibration allowed.
     */
    private static void playFromConfig(String settings, MediaPlayer player) {
        try {
            JSONObject config = new JSONObject(settings);
            String name = config.optString("sound", settings);
            Boolean vibrate = config.optBoolean("vibrate", true);
            playNamedSound(name, player, vibrate);
        } catch (JSONException e) {
            // Treat as old config. sound name only as config.
            playNamedSound(settings, player, true);
        }
    }

    /**
     * An unknown name does nothing. Vibration of 500 ms needs both the caller's flag and the
     * sound's flag, and it runs whether or not playback started.
     */
    private static void playNamedSound(String soundName, MediaPlayer player, Boolean vibrateEnabled) {
        SoundInfo info = findSound(soundName);
        if (info != null) {
            startPlayback(info.getResourceUri(), player);
            if (vibrateEnabled) {
                if (info.vibrate) {
                    Vibrator v = (Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                }
            }
        }
    }

    /**
     * Nulling after release keeps the next initPlayer from touching a released player; if release
     * throws, the reference is kept.
     */
    public static void releasePlayer() {
        if (player != null) {
            try {
                player.release();
                player = null;
            }catch (Exception e) {
                Log.e(tag, "Error resetPlayer: " + e);
            }

        }
    }


    /**
     * Fields are package-private and set only through create.
     */
    public static class SoundInfo {
        public static SoundInfo create(String name, SoundType type, String resource, Boolean vibrate) {
            SoundInfo info = new SoundInfo();
            info.name = name;
            info.type = type;
            info.vibrate = vibrate;
            info.resourceName = resource;
            return info;
        }

        String name;
        String resourceName;
        SoundType type;
        Boolean vibrate;

        /**
         * Returns {0} when vibration is off; otherwise the values are alternating wait and vibrate
         * durations in milliseconds.
         */
        public long[] getVibratePattern() {
            long[] pattern = {
                0
            };

            if (vibrate) {
                pattern = new long[] {
                        100,    // wait
                        500,    // vibrate
                        150,    // wait
                        500     // vibrate
                };
            }
            return pattern;
        }

        public Uri getResourceUri() {
            return Uri.parse("android.resource://com.rennotia.practiceunite/" + "raw/" + resourceName);

        }
    }

}
