package com.galronor.radioonlineworld.util;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeHelper {

    public static void applyTheme(String theme) {
        // A null theme makes this switch throw.
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            // Any value other than "light" or "dark" falls through here.
            default:
                if (androidx.core.os.BuildCompat.isAtLeastQ()) {
                    // Nếu được hỗ trợ, để hệ thống tự chọn theme
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    // Ngược lại, đổi theme theo chế độ tiết kiệm pin
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                }
                break;
        }
    }
}
