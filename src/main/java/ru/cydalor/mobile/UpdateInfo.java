/*
 * Downloads and validates a JSON description of the latest app build. fetch picks a network, sends
 * one GET for latest.json under PAGE without following redirects, caps the body at 16 KiB and
 * hands it to parse. parse checks the identity fields and value ranges and throws
 * IllegalArgumentException on anything unexpected, so an UpdateInfo exists only for metadata that
 * passed every check. isNewer then compares its version code with the installed one.
 */
package ru.cydalor.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateInfo {
    static final String PAGE = "https://updates.example/app";
    final int code;
    final int minSdk;
    final String version;
    final String notes;

    private UpdateInfo(int code, int minSdk, String version, String notes) {
        this.code = code;
        this.minSdk = minSdk;
        this.version = version;
        this.notes = notes;
    }

    static UpdateInfo parse(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        // Metadata for another application id, another ABI, or a schema other than 1 is rejected
        // before any other field is read.
        if (!"ru.cydalor.mobile".equals(object.getString("application_id"))
                || !"arm64-v8a".equals(object.getString("abi")) || number(object, "schema") != 1) {
            throw new IllegalArgumentException("Unsupported update metadata");
        }
        int code = number(object, "version_code");
        int minSdk = number(object, "min_sdk");
        String version = object.getString("version_name");
        String notes = object.getString("notes");
        // version_name must start with a digit and be at most 40 characters, so 2.3.1 passes and
        // v2.3 fails. Notes may contain newlines and tabs but no other control character.
        if (code < 1 || minSdk < 26 || !version.matches("[0-9][A-Za-z0-9.+_-]{0,39}")
                || notes.length() > 1000 || notes.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*")) {
            throw new IllegalArgumentException("Invalid update metadata");
        }
        return new UpdateInfo(code, minSdk, version, notes);
    }

    /**
     * Accepts only JSON integers: a value like 3.0 or "3" throws. Negative values and values
     * beyond int range are rejected before the cast, so 4294967296 cannot wrap.
     */
    private static int number(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IllegalArgumentException("Integer required");
        }
        long parsed = ((Number) value).longValue();
        if (parsed < 0 || parsed > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid version number");
        }
        return (int) parsed;
    }

    /**
     * Takes a long, so a long installed version code is compared without truncation.
     */
    boolean isNewer(long installedCode) {
        return code > installedCode;
    }

    /** Fetches and parses the update metadata, limited to 16 KiB. */
    static UpdateInfo fetch(Context context) throws Exception {
        URL url = new URL(PAGE + "/latest.json");
        Network network = null;
        // While the VPN is running, bind the request to a non-VPN internet network,
        // preferring validated and Wi-Fi networks.
        if (CydaLorService.running != null) {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            int bestScore = -1;
            for (Network candidate : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                if (capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    // Validation weighs more than Wi-Fi: a validated cellular network scores 16
                    // and beats an unvalidated Wi-Fi network at 8. Among equal scores, the first
                    // one seen wins.
                    int score = (capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 16 : 0)
                            + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 8 : 0);
                    if (score > bestScore) {
                        bestScore = score;
                        network = candidate;
                    }
                }
            }
        }
        HttpsURLConnection connection = (HttpsURLConnection)
                (network != null ? network.openConnection(url) : url.openConnection());
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Update service unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so a body of exactly 16384 bytes passes
                    // and one more byte fails.
                    if (output.size() + read > 16_384) throw new IOException("Update metadata too large");
                    output.write(buffer, 0, read);
                }
                return parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs after both success and failure, releasing the connection either way.
            connection.disconnect();
        }
    }
}
