/*
 * Re-applies supervision through Notice.show only when a PIN exists; any exception is swallowed so
 * the receiver cannot crash.
 */
package com.selvera.guardian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        try {
            if (Store.hasPin(c)) Notice.show(c); // بعد إعادة التشغيل: يشغّل الحارس أو يعرض الإشعار
        } catch (Exception e) {}
    }
}
