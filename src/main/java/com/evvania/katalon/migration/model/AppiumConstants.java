/*
 * Holds fixed Appium capability name sets and a lookup from upper-case constant-style capability
 * names to their camelCase strings. The static block fills the lookup map, replaces the standard
 * set with an immutable one, then derives the prefix-required set from the map's values minus the
 * standard names and adds further names. That order matters because the derivation reads the
 * standard set.
 */
package com.evvania.katalon.migration.model;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppiumConstants {
    /**
     * Keys are upper-case constant-style names and values are camelCase capability strings; filled
     * only in the static block and read by the conversion method and by the derivation of the
     * prefix-required set.
     */
    private static final Map<String, String> DEPRECATED_MOBILE_CAP_TYPE_MAP = new HashMap<String, String>();
    /**
     * Reassigned in the static block to an immutable Set.of, so the empty HashSet created here is
     * replaced and the set it then holds rejects additions.
     */
    public static Set<String> W3C_STANDARD_CAPS = new HashSet<String>();

    /**
     * Also reassigned in the static block, but to a mutable HashSet, which lets the later addAll
     * extend it.
     */
    public static Set<String> APPIUM_PREFIX_REQUIRED_CAPS = new HashSet<String>();

    public static final Set<String> APPIUM_DRIVER_CLASS_SIMPLE_NAMES = Set.of(
        "AppiumDriver",
        "AndroidDriver",
        "IOSDriver",
        "MobileDriver"
    );

       static {
            // Must be assigned before the filter below reads it; static blocks run top to bottom.
            W3C_STANDARD_CAPS = Set.of(
                "browserName",
                "browserVersion",
                "platformName",
                "acceptInsecureCerts",
                "pageLoadStrategy",
                "proxy",
                "setWindowRect",
                "timeouts",
                "unhandledPromptBehavior"
            );
        // Two of these values, browserName and platformName, are in the standard set, so the
        // filter below leaves them out of the prefix-required set and the other 25 values go in.
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("APP", "app");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("APP_ACTIVITY", "appActivity");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("APP_PACKAGE", "appPackage");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("APP_WAIT_ACTIVITY", "appWaitActivity");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("APP_WAIT_PACKAGE", "appWaitPackage");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("APPIUM_VERSION", "appiumVersion");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("AUTO_WEBVIEW", "autoWebview");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("AUTOMATION_NAME", "automationName");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("AUTO_ACCEPT_ALERTS", "autoAcceptAlerts");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("BROWSER_NAME", "browserName");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("CLEAR_SYSTEM_FILES", "clearSystemFiles");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("DEVICE_NAME", "deviceName");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("DEVICE_READY_TIMEOUT", "deviceReadyTimeout");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("DONT_STOP_APP_ON_RESET", "dontStopAppOnReset");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("EVENT_TIMINGS", "eventTimings");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("FORCE_MJSONWP", "forceMjsonwp");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("FULL_RESET", "fullReset");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("LANGUAGE", "language");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("LOCALE", "locale");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("LAUNCH_TIMEOUT", "launchTimeout");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("NEW_COMMAND_TIMEOUT", "newCommandTimeout");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("NO_RESET", "noReset");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("ORIENTATION", "orientation");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("PLATFORM_NAME", "platformName");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("PLATFORM_VERSION", "platformVersion");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("UDID", "udid");
        DEPRECATED_MOBILE_CAP_TYPE_MAP.put("UNICODE_KEYBOARD", "unicodeKeyboard");

        // Filter out any capabilities in the old map whose values are also standard W3C capabilities
        APPIUM_PREFIX_REQUIRED_CAPS =
            DEPRECATED_MOBILE_CAP_TYPE_MAP.values().stream()
                .filter(val -> !W3C_STANDARD_CAPS.contains(val))
                .collect(HashSet::new, HashSet::add, AbstractCollection::addAll);

        // Add other Appium-specific capabilities.
        APPIUM_PREFIX_REQUIRED_CAPS.addAll(Set.of(
            "appWaitDuration", // appium:appWaitDuration
            "autoGrantPermissions", // appium:autoGrantPermissions
            "androidInstallTimeout", // appium:androidInstallTimeout
            "bundleId", // appium:bundleId
            "ignoreUnimportantViews", // appium:ignoreUnimportantViews
            "safariInitialUrl" // appium:safariInitialUrl
        ));
    }

    /**
     * Exact, case-sensitive key lookup: "APP_PACKAGE" gives "appPackage", while "appPackage" or
     * any unlisted name gives null.
     */
    public static String convertMobileCapabilityTypeEnumToString(String deprecatedCap) {
        if (deprecatedCap == null) return null;

        return DEPRECATED_MOBILE_CAP_TYPE_MAP.get(deprecatedCap);
    }
}
