/*
 * Handles taps on the VPN notification's buttons by forwarding disconnect or connect to
 * CydaLorService. When connecting cannot start, it replaces the notification with one telling the
 * user to open the app.
 */
package ru.cydalor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public final class VpnNotificationAction extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Forwarded only while CydaLorService.running is non-null, so a stale button never starts
        // the service just to stop it.
        if (CydaLorService.DISCONNECT.equals(action)) {
            if (CydaLorService.running != null) {
                context.startService(new Intent(context, CydaLorService.class).setAction(action));
            }
        } else if (CydaLorService.CONNECT.equals(action)) {
            // A non-null result means VPN consent has not been granted. Requesting consent needs
            // the app's UI, so the notification points there instead.
            if (VpnService.prepare(context) != null) {
                VpnNotifications.idle(context,
                        "Откройте приложение и разрешите подключение VPN", true);
                return;
            }
            // Android can refuse a foreground service start from this context. The catch stops the
            // tap from crashing and shows an open-the-app prompt instead.
            try {
                context.startForegroundService(new Intent(context, CydaLorService.class).setAction(action));
            } catch (IllegalStateException | SecurityException e) {
                VpnNotifications.idle(context,
                        "Android не разрешил запуск. Откройте приложение для подключения", true);
            }
        }
    }
}
