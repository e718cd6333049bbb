/*
 * Lets the user pick which apps bypass the VPN, and keeps the working choice in the selected set
 * until it is saved. onCreate builds the screen and lists apps that have a launcher activity and
 * hold the internet permission. It also adds any previously excluded package not found among them,
 * and creates one checkbox per package with the package name as its tag. The checkbox listeners
 * and the clear-all dialog edit selected, and they and the search filter call sortChoices to
 * rebuild the visible list. Nothing is stored until confirmSave succeeds, and then a running VPN
 * service is asked to reconfigure.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class SplitTunnelActivity extends Activity {
    /**
     * Card that sortChoices empties and refills with group headings and the visible checkboxes.
     */
    private LinearLayout list;
    private TextView status;
    /**
     * Working set of excluded package names. Edits change only this set, confirmSave writes it,
     * and onSaveInstanceState carries it across recreation.
     */
    private Set<String> selected;
    /**
     * Every checkbox built in onCreate, hidden ones included; sortChoices reorders this list in
     * place and uses its order for display.
     */
    private final ArrayList<CheckBox> choices = new ArrayList<>();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // After recreation the bundle's unsaved selection takes precedence over the stored
        // settings, so pending edits survive.
        selected = saved == null ? SplitTunnelSettings.read(this)
                : new TreeSet<>(saved.getStringArrayList("selection"));
        AppScreen screen = new AppScreen(this, "Приложения без VPN");
        LinearLayout card = screen.card();
        screen.text(card, "Выбери приложения без VPN", 20, true);
        screen.text(card, "По умолчанию все приложения используют VPN. Отмеченные приложения будут обращаться в интернет напрямую, без защиты VPN. Если исключить браузер, напрямую пойдут все сайты в нём.", 16, false);
        screen.text(card, "Если в Android включено «Блокировать соединения без VPN», исключённые приложения могут остаться без интернета. Здесь показаны приложения с экраном запуска в текущем профиле телефона.", 14, false);
        status = screen.status(card);
        status.setTag("quiet");
        LinearLayout actions = screen.column();
        actions.setPadding(24, 8, 24, 16);
        screen.root.addView(actions);
        screen.button(actions, "Сохранить", true, this::confirmSave);
        // Clearing changes only the in-memory selection; the user must still press save to apply
        // it.
        screen.button(card, "Все приложения через VPN", false, () -> new AlertDialog.Builder(this)
                .setTitle("Убрать все исключения?")
                .setMessage("Все приложения снова будут использовать VPN после сохранения настроек.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Убрать исключения", (dialog, which) -> {
                    selected.clear();
                    // Unchecking fires the listener of each box whose state changes; because the
                    // set is already cleared, those removals do nothing beyond posting extra
                    // sorts.
                    for (CheckBox box : choices) box.setChecked(false);
                    updateCount();
                    sortChoices();
                }).show());
        EditText filter = screen.input(card, "Найти приложение", InputType.TYPE_CLASS_TEXT, false);
        list = screen.card();
        LinkedHashMap<String, String> apps = new LinkedHashMap<>();
        PackageManager packages = getPackageManager();
        // Rows are keyed by package name, so an app with several launcher activities appears once,
        // labelled by the last activity returned.
        for (ResolveInfo info : packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String name = info.activityInfo.packageName;
            // The app's own package and packages without the internet permission are never
            // offered.
            if (SplitTunnelSettings.valid(name, getPackageName()) && packages.checkPermission(
                    "android.permission.INTERNET", name) == PackageManager.PERMISSION_GRANTED) {
                apps.put(name, info.loadLabel(packages).toString());
            }
        }
        // Stored exclusions that are not in the launcher list still get a row, so they can be
        // unchecked; the label marks them.
        for (String name : selected) if (!apps.containsKey(name)) apps.put(name, name + " (нет в списке запуска)");
        ArrayList<String> ordered = new ArrayList<>(apps.keySet());
        // Initial order is by label, ignoring case; sortChoices reorders it before anything is
        // shown.
        ordered.sort((left, right) -> apps.get(left).compareToIgnoreCase(apps.get(right)));
        for (String name : ordered) {
            CheckBox box = new CheckBox(this);
            box.setText(apps.get(name));
            box.setTag(name);
            String reason = SplitTunnelSuggestions.reason(name);
            // A hint is attached only when a reason exists and the package has a launch intent;
            // recommended() later detects it by the newline.
            if (!reason.isEmpty() && packages.getLaunchIntentForPackage(name) != null) {
                SpannableString text = new SpannableString(apps.get(name) + "\n" + reason);
                // Spans start at the label length: for label "Bank", the text "Bank\n" plus the
                // reason is styled from index 4 to the end, so only the newline and hint are
                // smaller and muted.
                text.setSpan(new RelativeSizeSpan(.8f), apps.get(name).length(), text.length(), 0);
                text.setSpan(new ForegroundColorSpan(BrandTheme.MUTED), apps.get(name).length(), text.length(), 0);
                box.setText(text);
            }
            // A package that cannot be found, such as a stale stored name, just gets no icon.
            try {
                Drawable icon = packages.getApplicationIcon(name);
                int size = BrandTheme.dp(this, 36);
                icon.setBounds(0, 0, size, size);
                box.setCompoundDrawablesRelative(icon, null, null, null);
                box.setCompoundDrawablePadding(BrandTheme.dp(this, 12));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            box.setTextColor(BrandTheme.TEXT);
            box.setTextSize(16);
            box.setPadding(0, 12, 0, 12);
            // Initial state is set before the listener is attached, so it does not trigger an
            // update.
            box.setChecked(selected.contains(name));
            box.setOnCheckedChangeListener((button, checked) -> {
                if (checked) selected.add(name); else selected.remove(name);
                updateCount();
                // The re-sort is posted so the current check-change event finishes before
                // sortChoices detaches and re-adds this box.
                list.post(this::sortChoices);
            });
            choices.add(box);
            list.addView(box);
        }
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Both sides are lowercased with Locale.ROOT, and the match uses the full box
                // text, so hint words also match.
                String query = text.toString().toLowerCase(Locale.ROOT);
                for (CheckBox box : choices) {
                    // Hidden boxes keep their checked state and stay in selected.
                    box.setVisibility(box.getText().toString().toLowerCase(Locale.ROOT).contains(query)
                            ? LinearLayout.VISIBLE : LinearLayout.GONE);
                }
                // Re-sorting rebuilds the headings, so a group heading appears only when that
                // group still has a visible box.
                sortChoices();
            }
            @Override public void afterTextChanged(Editable text) { }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
        });
        // Leaving discards any unsaved changes to selected.
        screen.button(screen.content, "Назад без сохранения", false, this::finish);
        updateCount();
        sortChoices();
    }

    /**
     * Orders checked boxes first, then unchecked suggested ones, then the rest, each group by text
     * ignoring case; for example, checked "Zeta" comes before a suggested "Alpha", which comes
     * before a plain "Beta".
     */
    private void sortChoices() {
        choices.sort((left, right) -> {
            int checked = Boolean.compare(right.isChecked(), left.isChecked());
            if (checked != 0) return checked;
            if (!left.isChecked()) {
                int recommended = Boolean.compare(recommended(right), recommended(left));
                if (recommended != 0) return recommended;
            }
            return left.getText().toString().compareToIgnoreCase(right.getText().toString());
        });
        list.removeAllViews();
        boolean shownRecommended = false, shownOther = false;
        for (CheckBox choice : choices) {
            // Filtered-out boxes are skipped but keep their place in choices.
            if (choice.getVisibility() == LinearLayout.GONE) continue;
            // Because choices is already sorted, each heading is placed before the first visible
            // box of its group and is added at most once; checked boxes get no heading.
            if (!choice.isChecked() && recommended(choice) && !shownRecommended) {
                group("Можно попробовать без VPN", true);
                shownRecommended = true;
            } else if (!choice.isChecked() && !recommended(choice) && !shownOther) {
                group("Другие приложения", false);
                shownOther = true;
            }
            list.addView(choice);
        }
    }

    /**
     * Both tests must hold: a package that has a reason but whose row got no hint line, because it
     * has no launch intent, is not treated as suggested.
     */
    private boolean recommended(CheckBox choice) {
        return choice.getText().toString().contains("\n")
                && !SplitTunnelSuggestions.reason((String) choice.getTag()).isEmpty();
    }

    /**
     * Appends a heading to the list; with explain set, it also adds a note and a button that opens
     * the suggestions help.
     */
    private void group(String title, boolean explain) {
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(18);
        heading.setTextColor(BrandTheme.GREEN);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        heading.setPadding(0, BrandTheme.dp(this, 16), 0, BrandTheme.dp(this, 8));
        list.addView(heading);
        if (explain) {
            TextView text = new TextView(this);
            text.setText("Если приложение не работает с VPN. Ничего не отмечено автоматически.");
            text.setTextSize(14);
            text.setTextColor(BrandTheme.MUTED);
            list.addView(text);
            Button help = new Button(this);
            help.setText("Как выбрать исключения");
            BrandTheme.button(help, false);
            list.addView(help);
            help.setOnClickListener(view -> ScreenHelp.show(this, "suggestions"));
        }
    }

    private void updateCount() {
        // The count covers hidden rows and non-launcher entries too, since it is taken from
        // selected.
        status.setText("Приложений без VPN: " + selected.size());
    }

    private void confirmSave() {
        // Set equality ignores order, so an unchanged selection skips the dialog and writes
        // nothing.
        if (selected.equals(SplitTunnelSettings.read(this))) {
            status.setText("Настройки уже сохранены.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Применить настройки?")
                .setMessage((selected.isEmpty()
                        ? "Все приложения будут использовать VPN."
                        : "Выбранные приложения будут работать напрямую, без защиты VPN.")
                        + "\nЕсли VPN включён, он переподключится. Некоторые открытые соединения могут оборваться.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Применить", (dialog, which) -> {
                    // save returns false when the preference commit fails, and throws instead if
                    // any name is invalid.
                    if (!SplitTunnelSettings.save(this, selected)) {
                        status.setText("Не удалось сохранить настройки. Повтори попытку.");
                        return;
                    }
                    // The service is treated as running when its static running field is set; only
                    // then is it sent the reconfigure action.
                    boolean running = CydaLorService.running != null;
                    if (running) startService(new Intent(this, CydaLorService.class)
                            .setAction(CydaLorService.RECONFIGURE));
                    status.setText(running
                            ? "Настройки сохранены. VPN переподключается, чтобы применить изменения."
                            : "Настройки сохранены. Изменения будут применены при следующем подключении VPN.");
                }).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The set is copied into an ArrayList because the bundle stores string lists.
        state.putStringArrayList("selection", new ArrayList<>(selected));
        super.onSaveInstanceState(state);
    }
}
