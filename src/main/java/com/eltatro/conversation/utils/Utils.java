/*
 * Static helpers used across the app: showing and hiding the soft keyboard, checking whether a
 * package is installed, random and hashed ids, music stream volume, Gson JSON conversion, creating
 * a SoundPool for the running API level, looking up resource ids by reflection, tinting progress
 * bars and labelling the network type. saveTranslationToDatabase works with SharedData's
 * conversation id: it starts a conversation in the local database and Firebase when that id is
 * null, then appends each translation to that conversation as a history item.
 */
package com.eltatro.conversation.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.HistoryItem;
import com.eltatro.conversation.models.LanguageItem;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class Utils
{
    /**
     * Every random id in this class comes from this SecureRandom.
     */
    private static final Random RandomGenerator = new SecureRandom();

    /**
     * Uses the same lowercase underscore naming policy as SharedPreferenciesUtils, so JSON written
     * by either class uses the same key names.
     */
    private static final Gson m_Gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)  view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)  view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is turned into false.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    public static long generateLongId() {
        return RandomGenerator.nextLong();
    }

    /**
     * Keeps the first 24 base-36 digits of a random 150-bit number.
     */
    public static String generateStringId() {
        return new BigInteger(150, RandomGenerator).toString(Character.MAX_RADIX).substring(0,24);
    }

    /**
     * The step is applied only if the result stays within 0 to max, with no clamping. For example,
     * at 15 of 15 a step of +1 gives 16 and nothing changes. FLAG_SHOW_UI shows the system volume
     * panel.
     */
    public static void changeVolume(int indexDiff, Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            streamVolume += indexDiff;
            if(streamVolume <= streamVolumeMax && streamVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * Raises the volume to half of the maximum, rounded down by integer division. With a maximum
     * of 15 the floor is 7, so a volume of 5 becomes 7 and a volume of 9 is left alone.
     */
    public static void setMinimalVolume(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamVolumeMin = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
            if(streamVolume < streamVolumeMin) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolumeMin, 0);
            }
        }
    }

    public static String getObjectToJsonString(Object object) {
        return m_Gson.toJson(object);
    }

    /**
     * Returns null for null arguments or for JSON that Gson cannot parse.
     */
    public static <T> T getJsonToOject(String json, Class<T> objectCls){
        if(json == null || objectCls == null) {
            return null;
        }
        T object = null;
        try
        {
            object = m_Gson.fromJson(json, objectCls);
        }

        catch(JsonSyntaxException e)
        {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

    /**
     * On Lollipop and later the builder is used with game and sonification attributes; older
     * versions fall back to the deprecated constructor.
     */
    @SuppressWarnings("deprecation")
    public static SoundPool createSoundPool(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createNewSoundPool();
        } else {
            return createOldSoundPool();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static SoundPool createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    private static SoundPool createOldSoundPool(){
        // Allows at most 5 simultaneous streams on the music stream; the third argument is the
        // sample-rate converter quality.
        return new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Reads an int field by name from the given class, such as a generated resource class. For a
     * static field, the object passed to getInt is ignored. Any exception, such as a missing
     * field, gives -1.
     */
    public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns false only when context is null or the conversation could not be stored. A history
     * item that fails to save still returns true, but then no analytics or Firebase upload happens
     * for it.
     */
    public static boolean saveTranslationToDatabase(Context context, LanguageItem langLeft, LanguageItem langRight, boolean leftSourceLang, String sourceText, String targetText) {
        if(context == null) {
            return false;
        }

        SpeechDatabaseHelper speechDatabaseHelper = SpeechDatabaseHelper.getInstance(context);

        if(SharedData.instance().m_ConversationId == null) {
            List<LanguageItem> languageItems = new LinkedList<>();
            languageItems.add(langLeft);
            languageItems.add(langRight);

            // With leftSourceLang true, the left language is the source and the right language the
            // target; with false the roles swap. The same rule applies to the history item below.
            Conversation conversation = new Conversation(-1L, null, languageItems, sourceText, targetText, leftSourceLang ? langLeft : langRight, leftSourceLang ? langRight : langLeft, null, null, null);
            conversation = speechDatabaseHelper.addConversation(conversation);

            if(conversation == null) {
                return false;
            }

            // Storing the id here makes later calls append to this conversation until
            // SharedData.chooseLanguageItem clears it.
            SharedData.instance().m_ConversationId = conversation.firebaseId;
            FirebaseAnalyticsUtils.instance(context).startNewConversation(conversation.firebaseId, langLeft.longCode, langRight.longCode);
            FirebaseUtils.instance().saveConversation(conversation, speechDatabaseHelper);
        }

        HistoryItem historyItem = new HistoryItem(null, SharedData.instance().m_ConversationId, leftSourceLang ? langLeft : langRight, leftSourceLang ? langRight : langLeft, sourceText, targetText, null);

        historyItem = speechDatabaseHelper.addHistory(historyItem,true);

        if(historyItem != null) {
            FirebaseAnalyticsUtils.instance(context).newConversationItem(SharedData.instance().m_ConversationId);
            FirebaseUtils.instance().saveConversationItem(historyItem, speechDatabaseHelper);
        }
        return true;
    }

    /**
     * On Marshmallow and later, the theme-aware getColor overload is used with a null theme.
     */
    public static void setProgressBarColor(ProgressBar progressBar, int colorResource, Resources resources) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            progressBar.getIndeterminateDrawable().setColorFilter(resources.getColor(colorResource, null), PorterDuff.Mode.SRC_IN);
        }
        else {
            progressBar.getIndeterminateDrawable().setColorFilter(resources.getColor(colorResource), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns "offline" when there is no active network or it is neither connected nor connecting,
     * null while it is still connecting, "WIFI" for Wi-Fi, and the subtype name, or else the type
     * name, for mobile. Any other connected type gives its type and subtype names.
     */
    public static String getNetworkConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if(netInfo == null) {
            return "offline";
        }

        if (netInfo.isConnected()) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if(!TextUtils.isEmpty(netInfo.getSubtypeName())) {
                    return netInfo.getSubtypeName();
                }
                return netInfo.getTypeName();
            }
            else {
                return netInfo.getTypeName() + " "+ netInfo.getSubtypeName();
            }
        } else {
            if(netInfo.isConnectedOrConnecting()) {
                return null;
            }
        }
        return "offline";
    }

    /**
     * Hashes the string with SHA-256 and reads the 32 bytes as a signed big-endian number;
     * longValue keeps the low 64 bits, that is, the last 8 bytes. getBytes uses the platform
     * default charset. A null string causes a NullPointerException, which is caught and returns 0.
     */
    public static long createLongIdFromString(String idString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(idString.getBytes());
            byte[] bytes = digest.digest();

            BigInteger bi = new BigInteger(bytes);
            return  bi.longValue();
        }
        catch (NoSuchAlgorithmException | NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
