/*
 * Reads app settings from Firebase Remote Config and parses its JSON string values into cached
 * subscription maps, groups of equivalent codes and language items. init fetches newer values,
 * activates them and clears every cache through reset, so the next getter call parses again. Each
 * getter fills its cache lazily under the instance lock and returns that same object until the
 * next reset. getLanguageItem ties the caches together, falling back to the equivalent-code groups
 * when the language map has no entry.
 */
package com.eltatro.conversation.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.eltatro.conversation.R;
import com.eltatro.conversation.models.FirebasePurchaseSubscriptionItem;
import com.eltatro.conversation.models.LanguageItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseRemoteConfigUtils
{
    private static FirebaseRemoteConfigUtils m_Instance;
    private final FirebaseRemoteConfig m_FirebaseRemoteConfig;
    /**
     * Keeps JSON keys identical to Java field names; used only for the subscription ids.
     */
    private final Gson m_GsonSubsId;
    /**
     * Maps camelCase fields to snake_case keys, e.g. field longCode reads key long_code; used for
     * language items and equivalent codes.
     */
    private final Gson m_Gson;

    private Map<String, String> m_LangYearSubscriptionMap;
    private Map<String, Set<String>> m_AllowedSubscriptionMap;
    private LinkedList<LinkedList<String>> m_OldLanguageCodesList;
    private ArrayList<LanguageItem> m_LanguageItemsList;
    private Map<String, LanguageItem> m_LanguageItemsMap;

    public static FirebaseRemoteConfigUtils instance()
    {
        if (m_Instance == null)
            m_Instance = new FirebaseRemoteConfigUtils();
        return m_Instance;
    }

    public FirebaseRemoteConfigUtils()
    {
        m_GsonSubsId = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
        m_Gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        m_FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        m_FirebaseRemoteConfig.setConfigSettings(configSettings);
        m_FirebaseRemoteConfig.setDefaults(Consts.FIREBASE_REMOTE_CONFIG_DEFAULTS);
    }

    public void init(final Activity activity, boolean forceFetch)
    {
        // Skips the fetch when there is no network or no activity; haveInternet relies on
        // ErrorHandlingUtils.initContext having run.
        if (!ErrorHandlingUtils.haveInternet() || activity == null)
            return;

        // Cached values younger than 28800 seconds are reused without a server request; forceFetch
        // sets zero so the fetch always goes to the server.
        long cacheExpiration = 8 * 60 * 60; // 8 hours in seconds.
        if (forceFetch)
            cacheExpiration = 0;

        m_FirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(activity, task -> {
            if (task.isSuccessful())
            {
                // Activation comes before reset so caches rebuilt by later getter calls parse the
                // new values; the activity is notified only after both.
                m_FirebaseRemoteConfig.activateFetched();
                reset();
                if (activity instanceof Callback)
                    ((Callback)activity).fetchedFirebaseRemoteConfig();
            }
        });
    }

    private synchronized void reset()
    {
        m_LangYearSubscriptionMap = null;
        m_LanguageItemsList = null;
        m_LanguageItemsMap = null;
        m_AllowedSubscriptionMap = null;
        m_OldLanguageCodesList = null;
    }

    private void loadSubscriptionPurchaseIds()
    {
        String langYearsJson = m_FirebaseRemoteConfig.getString("subscription_purchase_ids");
        // Both maps are created before parsing, so they are non-null even when the JSON fails to
        // parse; on failure they keep whatever entries were added before the exception.
        m_LangYearSubscriptionMap = new HashMap<>();
        m_AllowedSubscriptionMap = new HashMap<>();
        try
        {
            Type subsType = new TypeToken<Map<String, FirebasePurchaseSubscriptionItem>>(){}.getType();
            Map<String, FirebasePurchaseSubscriptionItem> data = m_GsonSubsId.fromJson(langYearsJson, subsType);
            // An empty string makes fromJson return null, leaving both maps empty.
            if (data != null)
            {
                Set<String> keys = data.keySet();
                for (String key : keys)
                {
                    FirebasePurchaseSubscriptionItem purchaseItem = data.get(key);
                    if (purchaseItem == null)
                        continue;
                    // Example: {k: {current: a, allowed: [a, b]}} maps k to a in the subscription
                    // map and to {a, b} in the allowed map; a missing current skips the first map,
                    // while a missing allowed still stores an empty set.
                    if (purchaseItem.current != null)
                        m_LangYearSubscriptionMap.put(key, purchaseItem.current);
                    if (purchaseItem.allowed == null)
                        m_AllowedSubscriptionMap.put(key, new HashSet<>());
                    else
                        m_AllowedSubscriptionMap.put(key, new HashSet<>(purchaseItem.allowed));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized Map<String, String> getSubscription()
    {
        if (m_LangYearSubscriptionMap != null)
            return m_LangYearSubscriptionMap;
        // One load fills both maps, so a later getAllowedSubscription call finds its map already
        // built.
        loadSubscriptionPurchaseIds();
        return m_LangYearSubscriptionMap;
    }

    public synchronized Map<String, Set<String>> getAllowedSubscription()
    {
        if (m_AllowedSubscriptionMap != null)
            return m_AllowedSubscriptionMap;
        loadSubscriptionPurchaseIds();
        return m_AllowedSubscriptionMap;
    }

    public synchronized LinkedList<LinkedList<String>> getOldLanguageCodes()
    {
        if (m_OldLanguageCodesList != null)
            return m_OldLanguageCodesList;
        String oldLangJson = m_FirebaseRemoteConfig.getString("equivalent_language_long_codes");
        try
        {
            Type oldLangType = new TypeToken<LinkedList<LinkedList<String>>>(){}.getType();
            m_OldLanguageCodesList = m_Gson.fromJson(oldLangJson, oldLangType);
            // An empty value parses to null, which stands for no groups.
            if (m_OldLanguageCodesList == null)
                m_OldLanguageCodesList = new LinkedList<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A parse failure leaves an empty group list rather than null, so callers can iterate
            // without checks.
            m_OldLanguageCodesList = new LinkedList<>();
        }
        return m_OldLanguageCodesList;
    }

    public ArrayList<LanguageItem> getLanguageItems()
    {
        synchronized (this)
        {
            if (m_LanguageItemsList == null)
            {
                String langItemsJson = m_FirebaseRemoteConfig.getString("language_items");
                try
                {
                    Type languageItemsType = new TypeToken<List<LanguageItem>>(){}.getType();
                    // Wrapping the result in a new ArrayList also makes a null parse, as from an
                    // empty string, throw, which lands in the fallback below.
                    m_LanguageItemsList = new ArrayList<>(m_Gson.fromJson(langItemsJson, languageItemsType));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    m_LanguageItemsList = new ArrayList<>();
                    // Fallback list of two fixed items, used whenever the stored JSON cannot be
                    // turned into a list.
                    m_LanguageItemsList.add(new LanguageItem("en", "en-GB", "en-GB", "English - UK", "English - British Accent", "flag_gb"));
                    m_LanguageItemsList.add(new LanguageItem("uk", "uk-UA", "uk-UA", "Ukrainian", "Українська", "flag_ua"));
                }
                // Each item is completed once per reload: iconId is looked up from iconIdString in
                // R.drawable when a name is present, uniqueId is derived from longCode only when
                // absent, and search strings are built.
                for (LanguageItem languageItem : m_LanguageItemsList)
                {
                    if (languageItem.iconIdString != null && languageItem.iconIdString.length() > 0)
                        languageItem.iconId = Utils.getResId(languageItem.iconIdString, R.drawable.class);
                    if (languageItem.uniqueId == null)
                        languageItem.uniqueId = Utils.createLongIdFromString(languageItem.longCode);
                    languageItem.makeSearchStrings();
                }
                return m_LanguageItemsList;
            }
            return m_LanguageItemsList;
        }
    }

    public Map<String, LanguageItem> getLanguageMap()
    {
        synchronized (this)
        {
            if (m_LanguageItemsMap == null)
            {
                final List<LanguageItem> languageItems = getLanguageItems();
                m_LanguageItemsMap = new HashMap<>();
                // Keyed by longCode; if two items share a code, the later one in the list wins.
                for (LanguageItem languageItem : languageItems)
                    m_LanguageItemsMap.put(languageItem.longCode, languageItem);
                return m_LanguageItemsMap;
            }
            return m_LanguageItemsMap;
        }
    }

    public synchronized LanguageItem getLanguageItem(String longLanguage)
    {
        if (TextUtils.isEmpty(longLanguage))
            return null;
        final Map<String, LanguageItem> languageMap = getLanguageMap();
        LanguageItem result = languageMap.get(longLanguage);
        if (result == null)
        {
            // look for a known item among the codes equivalent to the requested one
            final LinkedList<LinkedList<String>> oldLangCodesList = getOldLanguageCodes();
            // Finds the first group containing the requested code, then returns the first member
            // of that group present in the map; only that group is tried. Example: with groups
            // [[x-old, x-new]] and only x-new in the map, x-old returns the x-new item.
            for (LinkedList<String> oldLangList : oldLangCodesList)
            {
                boolean found = false;
                for (String oldLang : oldLangList)
                    if (!TextUtils.isEmpty(oldLang) && longLanguage.equals(oldLang))
                    {
                        found = true;
                        break;
                    }
                if (!found)
                    continue;
                for (String lang : oldLangList)
                {
                    result = languageMap.get(lang);
                    if (result != null)
                        break;
                }
                break;
            }
            if (result == null)
            {
                // An unknown code gets a new item built from the code alone; it is not added to
                // the map, so each miss creates a separate object.
                result = new LanguageItem(null, longLanguage, null, null, null, null);
            }
        }
        return result;
    }

    public synchronized String getGoogleTranslateApiKey()
    {
        return m_FirebaseRemoteConfig.getString("google_translate_api_key");
    }

    public synchronized Boolean isExperimentOneForAll()
    {
        return m_FirebaseRemoteConfig.getBoolean("one_for_all");
    }

    /**
     * Implemented by the activity passed to init to hear about a successful fetch and activation.
     */
    public interface Callback
    {
        void fetchedFirebaseRemoteConfig();
    }
}
