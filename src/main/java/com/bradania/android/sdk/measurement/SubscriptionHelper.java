/*
 * Application-wide singleton around TelephonyManager and SubscriptionManager for queries that must
 * pick a SIM. An id equal to INVALID_SUBSCRIPTION_ID is turned into null, so callers test for
 * null. The default-id lookups are static platform calls and need no context.
 * getActiveSubscriptionIds depends on the context cached by an earlier getTelephonyManager call,
 * which getDataTelephonyManager and getPhoneCount also make, and before any such call it returns
 * an empty set.
 */
package com.bradania.android.sdk.measurement;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SIM subscriptions: the default voice and data ones, the active ones, and a telephony manager
 * for each. The context of the last getTelephonyManager call serves the calls that take none.
 */
public final class SubscriptionHelper {

    private static final SubscriptionHelper instance = new SubscriptionHelper();
    /**
     * An application context, so the singleton never keeps an activity's context alive.
     */
    private Context context;

    private SubscriptionHelper() {
    }

    public static SubscriptionHelper getInstance() {
        return instance;
    }

    public TelephonyManager getTelephonyManager(Context context) {
        // A side effect every context-taking call goes through: it refreshes the cached context
        // that getActiveSubscriptionIds reads.
        this.context = context.getApplicationContext();
        return (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The telephony manager of the default data subscription, else the default one. */
    public TelephonyManager getDataTelephonyManager(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        // With no default data subscription the plain manager is returned unchanged.
        Integer dataSubId = getDefaultDataSubscriptionId();
        if (tm != null && dataSubId != null) {
            try {
                // A manager bound to the data subscription, so its queries describe the data SIM
                // rather than the default one. If this throws, the plain manager is used instead.
                return tm.createForSubscriptionId(dataSubId);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        return tm;
    }

    private static Integer validId(int subId) {
        // Returns the id unchanged unless it is the platform's invalid marker.
        return subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID ? null : subId;
    }

    public Integer getDefaultSubscriptionId() {
        return validId(SubscriptionManager.getDefaultSubscriptionId());
    }

    public Integer getDefaultDataSubscriptionId() {
        return validId(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    /** Needs READ_PHONE_STATE; without it the SecurityException reaches the caller. */
    public Set<Integer> getActiveSubscriptionIds() {
        Set<Integer> ids = new HashSet<>();
        if (context == null) {
            return ids;
        }
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // No manager or no list gives an empty set, and a repeated id is kept once.
        List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                ids.add(info.getSubscriptionId());
            }
        }
        return ids;
    }

    public Integer getPhoneCount(Context context) {
        try {
            // Any failure, including a missing telephony service, gives null rather than an
            // exception.
            return getTelephonyManager(context).getActiveModemCount();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /** A fresh snapshot of every SIM, keyed "subId_&lt;id&gt;". */
    public static JSONObject getSubscriptionsJson(Context context) {
        JSONObject json = new JSONObject();
        for (PState state : PState.getPStatePerSIMList(context)) {
            // Each state is regenerated right before it writes into the object, so the JSON
            // reflects the moment of the call.
            state.generateNewState(context);
            state.fillJson(json);
        }
        return json;
    }
}
