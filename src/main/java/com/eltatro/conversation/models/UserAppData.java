/*
 * Tracks which languages a user may use. It holds an all-languages flag with its start time, a
 * list of language codes, and Exclude-marked working maps and a set that the Firebase mapper
 * skips. Callers add codes to m_AvailableLanguages and SKUs to m_SubscriptionSkus, then call
 * beforeSave to copy the set into the availableLanguages list, which is not excluded.
 * isLanguageAvailable and hasAllLanguages combine this state with maps from
 * FirebaseRemoteConfigUtils. As a side effect they record the subscription that matched in
 * m_LanguageCodeSubscription.
 */
package com.eltatro.conversation.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extra keys in stored data are ignored when mapping into this class instead of producing
 * warnings.
 */
@IgnoreExtraProperties
public class UserAppData {
    public boolean allLanguages = false;
    public Long subscriptionFrom = null;
    public Long lastExpiredSubscriptionPopupShowedAt = null;
    /**
     * Mapped copy of m_AvailableLanguages, refreshed only by beforeSave.
     */
    public List<String> availableLanguages = new LinkedList<>();

    @Exclude
    public HashSet<String> m_AvailableLanguages = new HashSet<>();

    @Exclude
    public HashMap<String, SharedPreferenciesData.LangSubscription> m_SubscriptionSkus = new HashMap<>();

    @Exclude
    public HashMap<String, SharedPreferenciesData.LangSubscription> m_LanguageCodeSubscription = new HashMap<>();

    public UserAppData() {}
    /**
     * A null source leaves every default in place. The source's list is loaded into the working
     * set, not into availableLanguages, and both subscription maps start empty, so
     * availableLanguages stays empty until beforeSave runs.
     */
    public UserAppData(UserAppData userAppData) {
        if (userAppData == null) return;

        allLanguages = userAppData.allLanguages;
        subscriptionFrom = userAppData.subscriptionFrom;
        lastExpiredSubscriptionPopupShowedAt = userAppData.lastExpiredSubscriptionPopupShowedAt;
        if (userAppData.availableLanguages != null && userAppData.availableLanguages.size() > 0) {
            m_AvailableLanguages.addAll(userAppData.availableLanguages);
        }
    }

    /**
     * languageSet must be non-null, since addAll is called on it directly.
     */
    public UserAppData(Set<String> languageSet) {
        m_AvailableLanguages.addAll(languageSet);
    }

    /**
     * Replaces the list contents with the set, so codes removed from the set also disappear from
     * the list; the list's order follows the HashSet's iteration order. Returns this so the call
     * can be chained.
     */
    @Exclude
    public UserAppData beforeSave() {
        availableLanguages.clear();
        availableLanguages.addAll(m_AvailableLanguages);
        return this;
    }

    @Exclude
    public boolean addLanguageCode(String code) {
        return m_AvailableLanguages.add(code);
    }

    /**
     * Returns true only when the SKU had no entry before or mapped to null; an existing entry is
     * replaced in both cases.
     */
    @Exclude
    public boolean addSubscriptionSku(String sku, SharedPreferenciesData.LangSubscription subscription) {
        return m_SubscriptionSkus.put(sku, subscription) == null;
    }

    /**
     * Checks in order: all true gives true, a null code gives false, a code already in the set
     * gives true, and a code with no subscription string in remote config gives true. Otherwise
     * the first owned SKU from the code's allowed set decides. For example, code "de" with allowed
     * set {"a","b"} and an owned "b" stores de→subscription(b) and returns true; with nothing
     * owned it returns false.
     */
    @Exclude
    public boolean isLanguageAvailable(String languageCode, boolean all) {
        if (all) {
            return true;
        }

        if (languageCode == null) {
            return false;
        }

        if (m_AvailableLanguages.contains(languageCode)) {
            return true;
        }

        String sub = FirebaseRemoteConfigUtils.instance().getSubscription().get(languageCode);
        if (sub == null || sub.length() == 0) {
            return true;
        }

        Set<String> allowedSub = FirebaseRemoteConfigUtils.instance().getAllowedSubscription().get(languageCode);
        if (allowedSub != null && allowedSub.size() != 0) {
            for (String subSmall : allowedSub) {
                if (subSmall == null) continue;
                SharedPreferenciesData.LangSubscription langSubscription = m_SubscriptionSkus.get(subSmall);
                if (langSubscription != null) {
                    m_LanguageCodeSubscription.put(languageCode, langSubscription);
                    return true;
                }
            }
            return false;
        }

        // A code that has a subscription string but no allowed set, or an empty one, still counts
        // as available.
        return true;
    }

    /**
     * False unless the flag is set and a start time exists. For example, a start time T stays
     * valid until T + 31,622,400,000 ms, and at exactly that time the check fails because it uses
     * <=.
     */
    public boolean validAllLanguages() {
        if (!allLanguages || subscriptionFrom == null) {
            return false;
        }

        Date dateNow = new Date();
        // subscription lasts 366 days
        if ((subscriptionFrom + (1000L * 60 * 60 * 24 * 366)) <= dateNow.getTime()) {
            return false;
        }

        return true;
    }

    /**
     * True when the stored flag is still valid, or an owned SKU appears under all_languages or
     * all_languages_discount, or every language in the remote language map is covered. Only the
     * two bundle checks write to m_LanguageCodeSubscription; the per-language loop does not.
     */
    @Exclude
    public boolean hasAllLanguages() {
        if (allLanguages && validAllLanguages()) {
            return true;
        }

        Map<String, Set<String>> allowedSubscription = FirebaseRemoteConfigUtils.instance().getAllowedSubscription();
        Set<String> languages = FirebaseRemoteConfigUtils.instance().getLanguageMap().keySet();

        // check all_languages first
        Set<String> subsAllLang = allowedSubscription.get("all_languages");
        // A match in either bundle set is stored under the single key all_languages; the discount
        // set is read only when the first set gives no match.
        if (subsAllLang != null) {
            for (String sub : subsAllLang) {
                SharedPreferenciesData.LangSubscription subscription = m_SubscriptionSkus.get(sub);
                if (subscription != null) {
                    m_LanguageCodeSubscription.put("all_languages", subscription);
                    return true;
                }
            }
        }

        // check subs for all_languages_discount
        Set<String> subsAllLangDiscount = allowedSubscription.get("all_languages_discount");
        if (subsAllLangDiscount != null) {
            for (String sub : subsAllLangDiscount) {
                SharedPreferenciesData.LangSubscription subscription = m_SubscriptionSkus.get(sub);
                if (subscription != null) {
                    m_LanguageCodeSubscription.put("all_languages", subscription);
                    return true;
                }
            }
        }

        // check every languages
        for (String languageCode : languages) {
            // Languages already held in the set need no subscription.
            if (m_AvailableLanguages.contains(languageCode)) {
                continue;
            }

            // A language with no allowed set does not block the result.
            Set<String> sub = allowedSubscription.get(languageCode);
            if (sub == null) {
                continue;
            }

            boolean found = false;

            for (String subSmall : sub) {
                if (subSmall == null) continue;
                if (m_SubscriptionSkus.get(subSmall) != null) {
                    found = true;
                    break;
                }
            }

            // One uncovered language is enough to fail: with languages en and fr, an owned SKU
            // only in fr's set, and en not in the set but with a non-empty allowed set, the result
            // is false.
            if (!found) {
                return false;
            }
        }

        // Also reached when the remote language map is empty.
        return true;
    }
}
