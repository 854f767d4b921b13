/*
 * Holds process-wide app state in one lazily created instance: the current user's subscription
 * data, the language view state derived from it, purchase and voucher flags, the active
 * conversation id and a queue of voucher codes. User data enters through init, which takes
 * persisted subscription records, or through updateCurrentUserData, and both end by rebuilding the
 * LanguageViewState that hasAllLanguages and isLanguageAvailable read. The voucher methods share
 * one list, loaded from SharedPreferences on first use and written back through
 * SharedPreferenciesUtils after each change. The onboarding flag is cached the same way after its
 * first read.
 */
package com.eltatro.conversation.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.models.LanguageViewState;
import com.eltatro.conversation.models.SharedPreferenciesData;
import com.eltatro.conversation.models.UserAppData;
import com.eltatro.conversation.purchases.util.SkuDetails;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SharedData
{
    /**
     * Created on the first call to instance() and then kept in this static field for the life of
     * the process.
     */
    private static SharedData m_Instance = null;

    public UserAppData m_CurrentUserData = new UserAppData();
    public Set<String> m_BuyingLanguage = new HashSet<>();

    public Long m_LastPausedApplication;

    /**
     * Stays null until saveStartVolume reads a volume; while it is null, restoreStartVolume does
     * nothing.
     */
    private Integer m_StartVolume = null;

    public boolean m_RestoringLanguages = false;
    public boolean m_BuyingAllLanguages = false;
    public boolean m_ActivatingVoucher = false;
    public Map<String, SkuDetails> m_SubscriptionDetails = new HashMap<>();
    public String m_ConversationId;

    /**
     * Null means the queue has not been read yet. After the first load, this list is what the
     * voucher methods read, and preferences are only written to.
     */
    public LinkedList<String> m_VoucherCodesForProcessing = null;

    private LanguageViewState m_LanguageViewState = new LanguageViewState();
    /**
     * Boxed so that null can mean the flag has not yet been read from preferences.
     */
    private Boolean m_IsOnboardingOn;

    public int lastOnboading = 1;
    public boolean m_ApplyingVoucher = false;


    public static SharedData instance(){
        if(m_Instance == null) {
            m_Instance = new SharedData();
        }
        return m_Instance;
    }

    /**
     * A null activity or a missing audio service leaves any volume saved earlier in place.
     */
    public void saveStartVolume(Activity activity) {
        if(activity == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            m_StartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public void restoreStartVolume(Activity activity) {
        if(m_StartVolume == null || activity == null) {
            return;
        }

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // A flags value of 0 sets the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_StartVolume, 0);
        }
    }

    /**
     * A non-null object replaces the current one after taking over the subscription SKUs held so
     * far. Languages that it lists as available are dropped from the pending purchases. Null
     * resets to empty user data and clears every pending purchase.
     */
    public void updateCurrentUserData(UserAppData userData) {
        if(userData != null) {
            // putAll copies the current SKUs into the incoming map, so for a SKU present in both,
            // the current entry overwrites the incoming one.
            userData.m_SubscriptionSkus.putAll(m_CurrentUserData.m_SubscriptionSkus);
            m_CurrentUserData = userData;
            m_BuyingLanguage.removeAll(m_CurrentUserData.m_AvailableLanguages);
        }
        else {
            m_CurrentUserData = new UserAppData();
            m_BuyingLanguage.clear();
        }
        updateLanguageViewState();
    }

    /**
     * Rebuilds the subscription SKU map from persisted records and keeps only unexpired ones. The
     * test is strict, so a record whose expiry equals now is dropped.
     */
    public void init(SharedPreferenciesData appData) {
        if(appData == null) {
            return;
        }

        long now = new Date().getTime();
        // Cleared first so that SKUs from an earlier call, including expired ones, do not survive.
        m_CurrentUserData.m_SubscriptionSkus.clear();

        for(String sku: appData.subcriptionsSkus.keySet()) {
            SharedPreferenciesData.LangSubscription langSubscription = appData.subcriptionsSkus.get(sku);
            if(langSubscription.expireTimeInMillis > now) {
                m_CurrentUserData.addSubscriptionSku(sku, langSubscription);
            }
        }

        updateLanguageViewState();
    }

    /**
     * A code already queued is not added again, and preferences are written only when the list
     * changes.
     */
    public synchronized void addVoucherCodeForProcessing(String voucherCode, SharedPreferences preferences) {
        LinkedList<String> voucherCodes = loadVoucherCodesForProcessing(preferences);
        if(!voucherCodes.contains(voucherCode)) {
            voucherCodes.add(voucherCode);
            SharedPreferenciesUtils.saveVoucherCodesForProcessing(voucherCodes, preferences);
        }
    }

    public synchronized void voucherCodeProcessDone(String voucherCode, SharedPreferences preferences) {
        LinkedList<String> voucherCodes = loadVoucherCodesForProcessing(preferences);
        if(voucherCodes.contains(voucherCode)) {
            voucherCodes.remove(voucherCode);
            SharedPreferenciesUtils.saveVoucherCodesForProcessing(voucherCodes, preferences);
        }
    }

    /**
     * Moves a known code to the back of the queue so the next call to getVoucherCodeForProcess
     * returns another code; for example [A, B, C] becomes [B, C, A] for A. Unknown codes are
     * ignored.
     */
    public synchronized void voucherCodeProcessLater(String voucherCode, SharedPreferences preferences) {
        LinkedList<String> voucherCodes = loadVoucherCodesForProcessing(preferences);
        if(voucherCodes.contains(voucherCode)) {
            voucherCodes.remove(voucherCode);
            voucherCodes.add(voucherCode);
            SharedPreferenciesUtils.saveVoucherCodesForProcessing(voucherCodes, preferences);
        }
    }

    /**
     * Peeks without removing; the code stays queued until voucherCodeProcessDone removes it.
     */
    public synchronized String getVoucherCodeForProcess(SharedPreferences preferences) {
        LinkedList<String> voucherCodes = loadVoucherCodesForProcessing(preferences);
        if(voucherCodes.isEmpty()) {
            return null;
        }
        return voucherCodes.getFirst();
    }

    private synchronized LinkedList<String> loadVoucherCodesForProcessing(SharedPreferences preferences) {
        if(m_VoucherCodesForProcessing == null) {
            m_VoucherCodesForProcessing = SharedPreferenciesUtils.loadVoucherCodesForProcessing(preferences);
        }
        return m_VoucherCodesForProcessing;
    }

    /**
     * With null preferences this returns false without caching anything, so a later call that
     * passes preferences can still read the stored value.
     */
    public boolean isOnboardingOn(SharedPreferences preferences) {
        if(m_IsOnboardingOn == null) {
            if (preferences == null) {
                return false;
            }
            m_IsOnboardingOn = SharedPreferenciesUtils.getOnboardingOn(preferences);
        }
        return m_IsOnboardingOn;
    }

    /**
     * The cache is updated before the write, so isOnboardingOn returns the new value at once.
     */
    public void setOnboardingOn(boolean isOnboardingOn, SharedPreferences preferences) {
        m_IsOnboardingOn = isOnboardingOn;
        SharedPreferenciesUtils.setOnboardingOn(m_IsOnboardingOn, preferences);
    }

    /**
     * Maps the code to a SKU and returns the loaded details for it, or null when there is no SKU
     * or no details are loaded.
     */
    public SkuDetails getPurchaseDetailsForCode(String firebaseExtensionCode) {
        String sku = PurchasesUtils.getSkuSubscriptionForCode(firebaseExtensionCode);
        if(sku != null) {
            return m_SubscriptionDetails.get(sku);
        }
        return null;
    }

    /**
     * Builds a fresh state object and swaps it in only at the end, so readers keep seeing the
     * previous state until the rebuild is complete.
     */
    public void updateLanguageViewState() {
        LanguageViewState languageViewState = new LanguageViewState();
        // The map is emptied first, so the lookups below only see entries added back after this
        // point.
        m_CurrentUserData.m_LanguageCodeSubscription.clear();
        languageViewState.hasAllLanguage = m_CurrentUserData.hasAllLanguages();
        languageViewState.allLanguageSubscription = m_CurrentUserData.m_LanguageCodeSubscription.get("all_languages");

        // Only languages in the remote config list are considered; a language missing from that
        // list never becomes available here.
        for(LanguageItem languageItem: FirebaseRemoteConfigUtils.instance().getLanguageItems()) {
            if(m_CurrentUserData.isLanguageAvailable(languageItem.longCode, languageViewState.hasAllLanguage)) {
                languageViewState.availableLanguageCodes.add(languageItem.longCode);
                SharedPreferenciesData.LangSubscription langSubscription = m_CurrentUserData.m_LanguageCodeSubscription.get(languageItem.longCode);
                if(langSubscription != null) {
                    languageViewState.langSubscriptionsMap.put(languageItem.longCode, langSubscription);
                }
            }
        }
        m_LanguageViewState = languageViewState;
    }

    public boolean hasAllLanguages() {
        return m_LanguageViewState.hasAllLanguage;
    }

    public boolean isLanguageAvailable(String languageCode) {
        return m_LanguageViewState.availableLanguageCodes.contains(languageCode);
    }

    /**
     * Choosing a different code for either side clears m_ConversationId, so the next saved
     * translation starts a new conversation. Choosing the same code again keeps the current
     * conversation.
     */
    public void chooseLanguageItem(LanguageItem languageItem, boolean top, SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();

        if(top) {
            if(!preferences.getString("key.preferences.lang.code.top", "").equals(languageItem.longCode)) {
                editor.putString("key.preferences.lang.code.top", languageItem.longCode);
                m_ConversationId = null;
            }
        }
        else {
            if(!preferences.getString("key.preferences.lang.code.bottom", "").equals(languageItem.longCode)) {
                editor.putString("key.preferences.lang.code.bottom",languageItem.longCode);
                m_ConversationId = null;
            }
        }

        editor.apply();
    }

    /**
     * When the user data has allLanguages set, the discount SKU is tried first. Otherwise, or when
     * its details are not loaded, the regular all-languages SKU is used.
     */
    public SkuDetails getAllLanguageSkuDetail() {
        SkuDetails skuDetails = null;
        if(instance().m_CurrentUserData.allLanguages) {
            skuDetails = getPurchaseDetailsForCode("all_languages_discount");
        }
        if(skuDetails == null) {
            skuDetails = getPurchaseDetailsForCode("all_languages");
        }
        return skuDetails;
    }
}
