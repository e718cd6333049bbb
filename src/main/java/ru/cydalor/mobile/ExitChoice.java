/*
 * Stores the preferred exit server and an on/off flag in the private "exit-choice" preferences.
 * IDS and NAMES are parallel arrays, and index 0, the empty id, means automatic.
 */
package ru.cydalor.mobile;

import android.content.Context;

final class ExitChoice {

    static final String[] IDS = {"", "us-main", "us-reserve", "fi"};
    static final String[] NAMES = {
            "Автоматически",
            "США — основной",
            "США — резервный",
            "Финляндия"
    };

    private ExitChoice() {
    }

    static String preferred(Context context) {
        String value = context.getSharedPreferences("exit-choice", Context.MODE_PRIVATE)
                .getString("preferred", "");
        // A stored id that is not in IDS is read back as "", meaning automatic.
        for (String id : IDS) if (id.equals(value)) return value;
        return "";
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("exit-choice", Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    static void enabled(Context context, boolean value) {
        context.getSharedPreferences("exit-choice", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", value).apply();
    }

    static void select(Context context, int index) {
        if (index < 0 || index >= IDS.length) throw new IllegalArgumentException("Unknown exit");
        context.getSharedPreferences("exit-choice", Context.MODE_PRIVATE).edit()
                .putString("preferred", IDS[index]).apply();
        // Choosing automatic also clears any exit-change notice and its notification.
        if (IDS[index].isEmpty()) {
            CydaLorService.exitNotice = "";
            VpnNotifications.clearExitChanged(context);
        }
    }

    static String name(String id) {
        for (int index = 0; index < IDS.length; index++) {
            if (IDS[index].equals(id)) return NAMES[index];
        }
        // Any id outside IDS gets this generic label.
        return "доступный сервер";
    }
}
