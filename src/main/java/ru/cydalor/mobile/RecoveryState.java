/*
 * Removes hyphens and spaces and uppercases the input, then accepts only 32 characters from A–Z
 * and 2–7.
 */
package ru.cydalor.mobile;

import java.util.Locale;

final class RecoveryState {
    static String normalizeCode(String raw) throws ApiClient.ApiError {
        String code = raw.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z2-7]{32}")) throw new ApiClient.ApiError("LOCAL_RECOVERY_CODE_FORMAT");
        return code;
    }
}
