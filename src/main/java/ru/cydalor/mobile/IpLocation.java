/*
 * Finds the city for the public IP address seen through a given network. lookup reads the address
 * from a trace endpoint over that network, then asks an IP geolocation service for its city. If no
 * address is found, it returns an empty string. Connection errors, and an empty geolocation reply,
 * which cannot parse as JSON, surface as exceptions.
 */
package ru.cydalor.mobile;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class IpLocation {
    static String lookup(Network network) throws Exception {
        // The trace host can be replaced through a system property.
        String trace = fetch(network, "https://" + System.getProperty("hbr.trace.address", "1.1.1.1") + "/cdn-cgi/trace");
        String ip = "";
        // Only the last line of the form ip= followed by hex digits, colons or dots is kept, so
        // IPv4 and IPv6 both pass and nothing else reaches the next URL.
        for (String line : trace.split("\n")) if (line.matches("ip=[0-9a-fA-F:.]+")) ip = line.substring(3).trim();
        return ip.isEmpty() ? "" : city(new JSONObject(fetch(network, "https://ipwho.is/" + ip + "?lang=ru&fields=success,city")));
    }

    private static String fetch(Network network, String url) throws Exception {
        // Opening the connection through the Network object sends the request over that network,
        // not the default route.
        HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(new URL(url));
        connection.setUseCaches(false); connection.setConnectTimeout(4_000); connection.setReadTimeout(4_000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Bodies larger than 8192 bytes are discarded and give an empty string.
                    if (result.size() + read > 8192) return "";
                    result.write(buffer, 0, read);
                }
                return result.toString(StandardCharsets.UTF_8.name());
            }
        } finally { connection.disconnect(); }
    }

    static String city(JSONObject response) {
        Object value = response.opt("city");
        if (!(value instanceof String)) return "";
        String city = ((String) value).trim();
        // The city is rejected if success is false, the name is over 100 characters or it contains
        // control characters.
        return !response.optBoolean("success") || city.length() > 100 || city.matches(".*[\\p{Cntrl}].*") ? "" : city;
    }
}
