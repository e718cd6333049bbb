/*
 * Builds a screen that shows the installed version, a button that checks for updates on a
 * background thread, buttons that open the service's web pages, and one button per bundled license
 * text. onCreate stores the installed version code, and checkUpdates later compares the fetched
 * update against it. The checking flag stops overlapping checks. Results come back to the UI
 * thread, which only touches views if the activity is still alive. onDestroy stops the executor
 * and releases UiFeedback for this activity.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Экран с версией приложения, проверкой обновлений, документами и лицензиями. */
public final class AboutActivity extends Activity {
    /**
     * A single worker thread, so update fetches run one after another and off the UI thread; it is
     * shut down in onDestroy.
     */
    private final ExecutorService updates = Executors.newSingleThreadExecutor();
    /**
     * Version code of this install, read in onCreate; it stays 0 when the package lookup fails.
     */
    private long installedCode;
    /**
     * Read and written only on the UI thread; it is true from the start of a check until that
     * check's result is delivered.
     */
    private boolean checking;
    private Button checkUpdate;
    private TextView updateStatus;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppScreen screen = new AppScreen(this, "О приложении");
        String version;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            installedCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            // Only the header text falls back here; installedCode keeps its default of 0.
            version = "не определена";
        }
        screen.text(screen.content, "HBR VPN · " + version, 18, true);
        checkUpdate = screen.button(screen.content, "Проверить обновления", true, this::checkUpdates);
        updateStatus = screen.status(screen.content);
        screen.button(screen.content, "Условия использования", false,
                () -> open("https://service.example/terms"));
        screen.button(screen.content, "Обработка данных", false,
                () -> open("https://service.example/privacy"));
        screen.button(screen.content, "Контакты сервиса", false,
                () -> open("https://service.example/contacts"));

        screen.text(screen.content, "Компоненты и лицензии", 20, true);
        // Each row pairs a button label with a file name under the licenses asset folder;
        // license() reads that file.
        String[][] licenses = {
                {"AmneziaWG Android", "amneziawg-android.txt"},
                {"AmneziaWG Go", "amneziawg-go.txt"},
                {"AmneziaWG Tools", "amneziawg-tools.txt"},
                {"AndroidX", "androidx.txt"},
                {"Kotlin", "kotlin.txt"},
                {"JetBrains Annotations", "jetbrains-annotations.txt"},
                {"Go runtime", "go-runtime.txt"},
                {"Go crypto", "go-crypto.txt"},
                {"Go net", "go-net.txt"},
                {"Go sys", "go-sys.txt"}
        };
        // Each lambda captures its own row, so every button opens its matching file.
        for (String[] license : licenses) {
            screen.button(screen.content, license[0], false,
                    () -> license(license[0], license[1]));
        }
        screen.button(screen.content, "Назад", false, this::finish);
    }

    private void checkUpdates() {
        // Repeated taps during a running check are ignored; the button is also disabled below.
        if (checking) return;
        checking = true;
        checkUpdate.setEnabled(false);
        updateStatus.setText("");
        UiFeedback.start(this);
        // The error text starts as the generic message and is cleared only when fetch returns
        // without throwing, so any exception leaves it set.
        updates.execute(() -> {
            UpdateInfo found = null;
            String error = "Не удалось проверить обновления. Проверьте интернет и повторите попытку.";
            try {
                found = UpdateInfo.fetch(getApplicationContext());
                error = null;
            } catch (Exception ignored) {
                // Сообщение определено выше и не раскрывает системные детали.
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            String failure = error;
            UpdateInfo result = found;
            runOnUiThread(() -> {
                // The activity may have closed while the fetch ran; in that case no view is
                // touched.
                if (isDestroyed() || isFinishing()) return;
                checking = false;
                checkUpdate.setEnabled(true);
                UiFeedback.stop(this);
                if (failure != null) {
                    updateStatus.setText(failure);
                    return;
                }
                // An install under a different package id gets a fixed notice instead of a version
                // comparison.
                if (!"ru.cydalor.mobile".equals(getPackageName())) {
                    updateStatus.setText("Это испытательная установка. Постоянное приложение доступно на сайте.");
                } else if (!result.isNewer(installedCode)) {
                    updateStatus.setText("У вас актуальная версия приложения.");
                } else if (Build.VERSION.SDK_INT < result.minSdk) {
                    updateStatus.setText("Новая версия пока не поддерживает установленную на телефоне версию Android.");
                } else {
                    updateStatus.setText("Доступна версия " + result.version);
                    // The dialog is shown only while the window has focus; the status text is set
                    // either way.
                    if (hasWindowFocus()) AutomaticUpdates.show(this, result);
                }
            });
        });
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(this)
                    .setMessage("Не удалось открыть браузер. Адрес: " + url)
                    .setPositiveButton("Закрыть", null).show();
        }
    }

    private void license(String title, String file) {
        // Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8;
        // try-with-resources closes the stream on both paths.
        try (InputStream input = getAssets().open("licenses/" + file)) {
            TextView text = new TextView(this);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) buffer.write(data, 0, count);
            text.setText(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            text.setTextSize(14);
            text.setTextIsSelectable(true);
            int padding = BrandTheme.dp(this, 20);
            text.setPadding(padding, padding, padding, padding);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(text);
            new AlertDialog.Builder(this).setTitle(title).setView(scroll)
                    .setPositiveButton("Закрыть", null).show();
        } catch (IOException error) {
            // Reached when the asset is missing or a read fails.
            new AlertDialog.Builder(this).setMessage("Не удалось открыть текст лицензии.")
                    .setPositiveButton("Закрыть", null).show();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a fetch that is still running; any UI callback that was already
        // posted is dropped by the isDestroyed check.
        updates.shutdownNow();
        UiFeedback.destroy(this);
        super.onDestroy();
    }
}
