/*
 * Stores the excluded-package set in private shared preferences and merges it into a tunnel
 * configuration. read returns a sorted copy, which is empty when nothing is stored. save checks
 * every name before committing. apply keeps only valid, installed names and adds them to the
 * interface section as an ExcludedApplications line.
 */
package ru.cydalor.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Interface;

final class SplitTunnelSettings {
    static Set<String> read(Context context) {
        return new TreeSet<>(context.getSharedPreferences("split_tunnel", Context.MODE_PRIVATE)
                .getStringSet("excluded", Collections.emptySet()));
    }

    /**
     * A name must start with a letter and have at least one dotted segment: "com.example" passes,
     * while "example" and "1app.x" fail; the app's own package always fails.
     */
    static boolean valid(String name, String ownPackage) {
        return !name.equals(ownPackage) && name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }

    static boolean save(Context context, Set<String> selected) {
        TreeSet<String> packages = new TreeSet<>();
        for (String name : selected) {
            if (!valid(name, context.getPackageName())) {
                // A single bad name aborts the whole save before anything is written.
                throw new IllegalArgumentException("Invalid excluded package");
            }
            packages.add(name);
        }
        return context.getSharedPreferences("split_tunnel", Context.MODE_PRIVATE)
                .edit().putStringSet("excluded", packages).commit();
    }

    static Config apply(Context context, Config config) throws Exception {
        Set<String> selected = read(context);
        ArrayList<String> installed = new ArrayList<>();
        for (String name : selected) {
            if (!valid(name, context.getPackageName())) continue;
            try {
                // Throws for packages that are not installed, and those are skipped silently.
                context.getPackageManager().getApplicationInfo(name, 0);
                installed.add(name);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // With nothing to exclude, the original config object is returned unchanged.
        if (installed.isEmpty()) return config;
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(
                config.getInterface().toAwgQuickString().split("\n")));
        lines.add("ExcludedApplications = " + String.join(", ", installed));
        return new Config.Builder()
                .setInterface(Interface.parse(lines))
                .addPeers(config.getPeers())
                .build();
    }
}
