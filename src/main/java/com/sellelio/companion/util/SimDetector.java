/*
 * Works out which SIM slot, "1" or "2", an event came from by checking a bundle's extras in a
 * fixed order: the platform slot-index extra, then subscription IDs resolved through
 * SubscriptionManager, then several other slot keys, and finally the sole active subscription when
 * there is just one. Steps that need READ_PHONE_STATE are skipped without it. Any slot index other
 * than 0 or 1 falls through to the next step, ending in "unknown".
 */
package com.sellelio.companion.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.List;

public final class SimDetector {
    /**
     * Reads an extra as an int: numbers directly, anything else through its string form, so "1"
     * gives 1 and a missing key, whose string is "null", gives -1.
     */
    private static int number(Bundle b, String key) {
        try { Object value = b.get(key); return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)); }
        catch (Exception ignored) { return -1; }
    }

    public static String detectSimSlot(Bundle b) {
        // Without a Context only the bundle keys are tried.
        return detectSimSlot(null, b);
    }

    public static String detectSimSlot(Context c, Bundle b) {
        if (b == null) b = new Bundle();
        int slot = number(b, "android.telephony.extra.SLOT_INDEX");
        if (slot == 0 || slot == 1) return Integer.toString(slot + 1);

        if (c != null && ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                SubscriptionManager sm = (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                for (String k : new String[]{"android.telephony.extra.SUBSCRIPTION_INDEX", "subscription", "subscription_id"}) {
                    int sub = number(b, k);
                    // A negative value means the key was missing or unreadable.
                    if (sub < 0 || sm == null) continue;
                    SubscriptionInfo info = sm.getActiveSubscriptionInfo(sub);
                    if (info != null && (info.getSimSlotIndex() == 0 || info.getSimSlotIndex() == 1))
                        return Integer.toString(info.getSimSlotIndex() + 1);
                }
            } catch (RuntimeException ignored) {}
        }

        for (String k : new String[]{"slot", "slotId", "slot_id", "slotIdx", "simSlot", "phone"}) {
            if (!b.containsKey(k)) continue;
            int v = number(b, k);
            if (v == 0 || v == 1) return Integer.toString(v + 1);
        }

        if (c != null && ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                SubscriptionManager sm = (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> all = sm == null ? null : sm.getActiveSubscriptionInfoList();
                // With exactly one active subscription its slot is reported; two or more leave
                // nothing to choose by, so the result is "unknown".
                if (all != null && all.size() == 1) {
                    int provenSlot = all.get(0).getSimSlotIndex();
                    if (provenSlot == 0 || provenSlot == 1) return Integer.toString(provenSlot + 1);
                }
            } catch (RuntimeException ignored) {}
        }
        return "unknown";
    }
}
