/*
 * Static update helpers: one clears leftovers of an earlier update mechanism, one checks in the
 * background for a newer version this device can install, and one shows a dialog that sends the
 * user to the download page. check runs on one shared worker thread and delivers its result on the
 * UI thread, and only while the activity is alive. That result is null when no usable update
 * exists or when anything fails. message builds the dialog text from the release notes and the
 * fixed install instructions.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class AutomaticUpdates {
    /**
     * Shared by every call to check, so checks from any activity run one at a time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final String INSTRUCTIONS =
            "Нажмите «Скачать с сайта», скачайте APK и откройте его. Если Android "
                    + "попросит, разрешите установку из браузера. Установите поверх "
                    + "HBR VPN, не удаляя приложение — вход и подписка сохранятся.";

    /** Убирает задания, уведомления и загрузки, оставшиеся от прежнего механизма обновлений. */
    static void removeLegacyTasks(Context context) {
        // Cancels the fixed job id and notification ids; cancelling an id that is not present does
        // nothing.
        context.getSystemService(JobScheduler.class).cancel(17001);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.cancel(17002);
        notifications.cancel(17003);
        SharedPreferences old = context.getSharedPreferences("update_download",
                Context.MODE_PRIVATE);
        // -1 means no download was stored, so only a non-negative id is passed to DownloadManager.
        long downloadId = old.getLong("id", -1);
        if (downloadId >= 0) {
            context.getSystemService(DownloadManager.class).remove(downloadId);
        }
        // Clearing the preferences stops later calls from removing the same download again; apply
        // writes asynchronously.
        old.edit().clear().apply();
        new File(context.getFilesDir(), "verified-update.apk").delete();
    }

    static void check(Activity activity, Consumer<UpdateInfo> onUpdate) {
        // For other package ids nothing runs, and onUpdate is never called.
        if (!"ru.cydalor.mobile".equals(activity.getPackageName())) return;
        worker.execute(() -> {
            UpdateInfo found = null;
            try {
                UpdateInfo update = UpdateInfo.fetch(activity.getApplicationContext());
                PackageInfo installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                // Both conditions must hold; for example, installed 40 and update 41 with minSdk
                // 26 on API 30 qualifies, but minSdk 31 would give null.
                if (update.isNewer(installed.versionCode)
                        && update.minSdk <= Build.VERSION.SDK_INT) {
                    found = update;
                }
            } catch (Exception ignored) {}
            UpdateInfo result = found;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                onUpdate.accept(result);
            });
        });
    }

    static String message(UpdateInfo info) {
        String notes = info.notes.trim();
        // Notes that are only whitespace trim to empty and leave just the instructions; otherwise
        // a heading, the notes and a blank line come before them.
        return (notes.isEmpty() ? "" : "Что нового\n" + notes + "\n\n") + INSTRUCTIONS;
    }

    static void show(Activity activity, UpdateInfo info) {
        new AlertDialog.Builder(activity).setTitle("Доступно обновление " + info.version)
                .setMessage(message(info)).setNegativeButton("Позже", null)
                .setPositiveButton("Скачать с сайта", (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://service.example/app")));
                    } catch (ActivityNotFoundException error) {
                        new AlertDialog.Builder(activity)
                                .setMessage("Откройте service.example/app в браузере, скачайте APK "
                                        + "и установите поверх HBR VPN.")
                                .setPositiveButton("Закрыть", null).show();
                    }
                }).show();
    }

}
