/*
 * Wraps the User Messaging Platform's ConsentInformation for one context. The consent work for the
 * admob channel's consent methods goes through it. gatherConsent first asks for a consent info
 * update, then either loads and shows the form if one is required or reports straight back. The
 * listener gets null on success and the FormError when the update fails. The other methods pass
 * single calls through to UMP, or read its stored values from the default shared preferences.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.List;

/**
 * Gathers the user's consent through Google's User Messaging Platform for the admob channel.
 */
public class GoogleMobileAdsConsentManager {
    /**
     * The seven consent method ids; Arrays.asList gives a fixed-size list, so add or remove
     * throws.
     */
    public static final List<String> MethodIds = Arrays.asList("requestConsentInfoUpdate", "loadAndPresentIfRequired",
            "canRequestAds", "presentPrivacyOptionsForm", "privacyOptionsRequirementStatus", "getIABTCFValue", "resetUMP");
    /**
     * Shared by all callers and replaced whenever a different context asks for it, so an older
     * holder keeps a manager bound to the older context.
     */
    private static GoogleMobileAdsConsentManager instance;
    /**
     * Kept for getIABTCFValue, which reads this context's default preferences.
     */
    private final Context context;
    private final ConsentInformation consentInformation;

    private GoogleMobileAdsConsentManager(Context context) {
        this.context = context;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    // One manager per context: a recreated activity gets its own.
    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    /**
     * geography "EEA" or "NOT_EEA" (any case) picks that debug geography; anything else leaves it disabled.
     */
    public void gatherConsent(Activity activity, boolean tagForUnderAgeOfConsent, String geography, boolean needLoadAndPresent,
                              String[] testDeviceIds, ConsentForm.OnConsentFormDismissedListener listener) {
        // A null geography matches neither string, so it also leaves the debug geography disabled.
        int debugGeography = "EEA".equalsIgnoreCase(geography) ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                : "NOT_EEA".equalsIgnoreCase(geography) ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA
                : ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        ConsentDebugSettings.Builder debugSettings = new ConsentDebugSettings.Builder(activity).setDebugGeography(debugGeography);
        // A null array adds no test devices; each id given is added as a hashed test device id.
        if (testDeviceIds != null) {
            for (String id : testDeviceIds) {
                debugSettings.addTestDeviceHashedId(id);
            }
        }
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                .setConsentDebugSettings(debugSettings.build())
                .build();
        // Exactly one of the two callbacks runs. Success either shows the form or reports at once;
        // failure hands the FormError to the same listener.
        consentInformation.requestConsentInfoUpdate(activity, params, () -> {
            if (needLoadAndPresent) {
                loadAndShowConsentFormIfRequired(activity, listener);
            } else {
                // null means no error, which is also what the listener gets when the form is
                // dismissed normally.
                listener.onConsentFormDismissed(null);
            }
        }, listener::onConsentFormDismissed);
    }

    public void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        // Both NOT_REQUIRED and UNKNOWN give false, so before any info update this reports false.
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }

    /**
     * The IAB TCF value the consent SDK stored under key, as text; the key itself when none is stored.
     */
    public String getIABTCFValue(String key) {
        // getAll() returns values of any stored type, and String.valueOf turns, for example, an
        // Integer 1 into "1".
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        return value == null ? key : String.valueOf(value);
    }

    public void resetUMP() {
        // Clears the stored consent state, so canRequestAds and the requirement status reflect no
        // consent until a new info update.
        consentInformation.reset();
    }
}
