/*
 * Maps a few known package names to a short hint on why excluding them might help; any other
 * package gets an empty string, meaning no suggestion.
 */
package ru.cydalor.mobile;

final class SplitTunnelSuggestions {
    static String reason(String packageName) {
        return switch (packageName) {
            case "ru.mts.mymts" -> "Если с VPN не определяется ваш номер";
            case "ru.rostel" -> "Если доступ с VPN ограничен";
            case "ru.alfabank.mobile.android", "com.idamob.tinkoff.android" ->
                    "Если вход или оплата не работают с VPN";
            default -> "";
        };
    }

}
