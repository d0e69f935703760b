// Stand-in for Google's User Messaging Platform (an ad service, not served here): the consent status,
// kept in the app's preferences; the debug geography decides whether consent is required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Base64;

public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    private static final String REQUIRED = "required", OBTAINED = "obtained";
    private static final int PURPOSES = 11;
    private final Context context;
    private final SharedPreferences state;

    ConsentInformation(Context context) {
        this.context = context;
        state = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        ConsentDebugSettings debug = params.debugSettings;
        // Consent counts as required only when the debug geography is EEA, and the failure
        // listener is never called; the SDK instead asks its server, which judges the device's
        // real location when no debug geography is set.
        state.edit().putBoolean(REQUIRED, debug != null
                && debug.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA).apply();
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return state.contains(REQUIRED) && (!state.getBoolean(REQUIRED, false) || state.getBoolean(OBTAINED, false));
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return !state.contains(REQUIRED) ? PrivacyOptionsRequirementStatus.UNKNOWN : state.getBoolean(REQUIRED, false)
                ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void reset() {
        state.edit().clear().apply();
        SharedPreferences tcf = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = tcf.edit();
        for (String key : tcf.getAll().keySet()) {
            if (key.startsWith("IABTCF_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    // Shows the form where consent is required and not yet obtained (always, when forced); the user consents.
    void showForm(boolean force, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // No form is displayed in this stub: where one would appear, consent to every purpose
            // is recorded at once, while the SDK shows the form and stores the user's actual
            // choices.
            if (force || state.getBoolean(REQUIRED, false) && !state.getBoolean(OBTAINED, false)) {
                state.edit().putBoolean(OBTAINED, true).apply();
                long now = System.currentTimeMillis() / 100;
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", 1)
                        .putInt("IABTCF_PolicyVersion", 4).putString("IABTCF_PurposeConsents", "1".repeat(PURPOSES))
                        .putString("IABTCF_TCString", tcString(now)).apply();
            }
            listener.onConsentFormDismissed(null);
        });
    }

    // IAB TCF v2 core string: all purposes consented, no vendors, no publisher restrictions.
    private static String tcString(long deciseconds) {
        long[] fields = {2, 6, deciseconds, 36, deciseconds, 36, 0, 12, 1, 12, 1, 6, 4 * 64 + 13, 12, 1, 12, 4, 6,
                1, 1, 0, 1, 0, 12, ((1L << PURPOSES) - 1) << (24 - PURPOSES), 24, 0, 24, 0, 1, 0, 12, 0, 17, 0, 17, 0, 12};
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            for (int b = (int) fields[i + 1] - 1; b >= 0; b--) {
                bits.append((fields[i] >> b) & 1);
            }
        }
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            bytes[i / 8] |= (bits.charAt(i) - '0') << (7 - i % 8);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
