/*
 * Builds and posts the app's notifications: the VPN status notification with a single connect,
 * disconnect or open button, and a separate dismissible notice when the exit server changes. The
 * status notification is either returned to a caller through build or posted under id IDLE through
 * idle. The exit-change notice uses id 3 on its own channel. Each channel is created just before
 * use. Both posting paths do nothing when the user has disabled notifications.
 */
package ru.cydalor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

final class VpnNotifications {
    static final int IDLE = 2;

    static void clearExitChanged(Context context) {
        context.getSystemService(NotificationManager.class).cancel(3);
    }

    static void exitChanged(Context context, String message) {
        // When the preferred exit is empty, no notice is shown and any earlier one is removed.
        if (ExitChoice.preferred(context).isEmpty()) { clearExitChanged(context); return; }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        manager.createNotificationChannel(new NotificationChannel("vpn-route",
                "Смена сервера VPN", NotificationManager.IMPORTANCE_DEFAULT));
        // Request code 30 keeps this PendingIntent separate from the status notification's request
        // code 0, even though both open the same activity.
        PendingIntent open = PendingIntent.getActivity(context, 30,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(3, new Notification.Builder(context, "vpn-route")
                .setContentTitle("Сервер VPN изменён").setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.ic_hbr).setContentIntent(open).setAutoCancel(true).build());
    }

    /**
     * Public form without the open-app option, so the button is always disconnect while running
     * and connect otherwise.
     */
    static Notification build(Context context, String text, boolean running) {
        return build(context, text, running, false);
    }

    private static Notification build(Context context, String text, boolean running, boolean openApp) {
        NotificationChannel channel = new NotificationChannel("vpn", "Подключение VPN",
                NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // openApp matters only when not running. The button then opens MainActivity instead of
        // broadcasting CONNECT, as VpnNotificationAction requests after consent or a start was
        // refused.
        boolean openOnly = openApp && !running;
        // Request codes 11 and 12 keep the disconnect and connect broadcasts as distinct
        // PendingIntents, so FLAG_UPDATE_CURRENT on one cannot overwrite the other's action.
        PendingIntent action = openOnly ? open : PendingIntent.getBroadcast(context, running ? 11 : 12,
                new Intent(context, VpnNotificationAction.class)
                        .setAction(running ? CydaLorService.DISCONNECT : CydaLorService.CONNECT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = running ? "Отключить" : (openOnly ? "Открыть" : "Подключить");
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.vpn_notification);
        view.setTextViewText(R.id.vpn_notification_state, text);
        view.setTextViewText(R.id.vpn_notification_action, title);
        view.setOnClickPendingIntent(R.id.vpn_notification_action, action);
        // The notification is ongoing only while running, so an idle one can be swiped away.
        // setOnlyAlertOnce keeps repeated status updates from alerting again.
        return new Notification.Builder(context, "vpn")
                .setContentTitle("HBR VPN").setContentText(text)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(view).setCustomBigContentView(view)
                .setSmallIcon(R.drawable.ic_hbr).setContentIntent(open)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, running ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play), title, action).build())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(running).setOnlyAlertOnce(true).build();
    }

    static void idle(Context context, String text) {
        idle(context, text, false);
    }

    /**
     * Posts the not-running status notification under the fixed id IDLE, so each call replaces the
     * previous idle text.
     */
    static void idle(Context context, String text, boolean openApp) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        manager.notify(IDLE, build(context, text, false, openApp));
    }

    private VpnNotifications() { }
}
