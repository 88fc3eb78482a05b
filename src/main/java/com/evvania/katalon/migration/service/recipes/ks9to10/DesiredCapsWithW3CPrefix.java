/*
 * Rewrites a JSON capabilities file so that its unprefixed capability keys follow W3C naming. The
 * text is parsed as a JSON object, and only the value of its first top-level entry is treated as
 * the capability map. In that map, version and platform are renamed, options becomes a
 * provider-specific options key chosen from remoteWebDriverUrl, and keys in the appium set gain
 * the appium: prefix. The file is rewritten only when at least one key changed, and it is left
 * untouched if parsing or writing fails.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvania.katalon.migration.model.AppiumConstants;

import java.util.HashMap;
import java.util.Map;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.text.PlainText;
import org.openrewrite.text.PlainTextVisitor;

public class DesiredCapsWithW3CPrefix extends Recipe {
    @Override
    public String getDisplayName() {
        return "Add 'appium:' prefix to non-standard, non-vendor capabilities in JSON and update keys to W3C standard";
    }

    @Override
    public String getDescription() {
        return "Add 'appium:' prefix to non-standard, non-vendor capabilities in JSON and update keys to W3C standard";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {

        return new PlainTextVisitor<ExecutionContext>() {
            @Override
            public PlainText visitText(PlainText text, ExecutionContext ctx) {
                String content = text.getText();
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Text that is not a JSON object, such as an array or malformed content,
                    // throws an exception here and is returned unchanged by the catch block.
                    Map<String, Object> root = mapper.readValue(content, new TypeReference<Map<String, Object>>() {});
                    if (root.isEmpty()) return text;

                    boolean hasChange = false;
                    // Only the first top-level entry is migrated, and the other entries are
                    // written back as they were. Jackson's default map keeps document order, so
                    // this is the first key in the file.
                    String outerKey = root.keySet().iterator().next();
                    Object capsObj = root.get(outerKey);
                    if (!(capsObj instanceof Map<?, ?>)) return text;
                    Map<?, ?> capsRaw = (Map<?, ?>) capsObj;
                    // Non-string keys are skipped while the entries are copied into a map with
                    // String keys.
                    Map<String, Object> caps = new HashMap<>();
                    for (Map.Entry<?, ?> entry : capsRaw.entrySet()) {
                        if (entry.getKey() instanceof String) {
                            caps.put((String) entry.getKey(), entry.getValue());
                        }
                    }

                    // Because newCaps is a HashMap, the rewritten capabilities are not guaranteed
                    // to keep their original key order.
                    Map<String, Object> newCaps = new HashMap<>();
                    
                    // Get remoteWebDriverUrl to determine cloud provider for 'options' key
                    String remoteWebDriverUrl = caps.containsKey("remoteWebDriverUrl") 
                        ? String.valueOf(caps.get("remoteWebDriverUrl")) 
                        : "";

                    for (Map.Entry<String, Object> capEntry : caps.entrySet()) {
                        String key = capEntry.getKey();
                        Object value = capEntry.getValue();

                        // Extract prefix from key (e.g., 'sauce:options' -> 'sauce')
                        int idx = key.indexOf(':');
                        // Only a colon after the first character counts as a prefix. For example,
                        // "sauce:options" has the prefix sauce and is kept as it is, while ":x" is
                        // treated as unprefixed.
                        String prefix = idx > 0 ? key.substring(0, idx) : null;

                        String newKey = key;
                        if (prefix == null) {
                       
                            // Rule 2: If key is "version" with no prefix, replace with "browserVersion" without prefix
                            if ("version".equals(key)) {
                                newKey = "browserVersion";
                            } 
                            // Rule 3: If key is "platform" with no prefix, replace with "platformName" without prefix
                            else if ("platform".equals(key)) {
                                newKey = "platformName";
                            }
                            // Rule 4: If key is "options" with no prefix, replace with cloud provider-specific options
                            else if ("options".equals(key)) {
                                
                                // The checks run in the order shown, so a URL containing
                                // "lambdatest" gives lt:options unless it also contains
                                // "saucelabs".
                                if (remoteWebDriverUrl.contains("saucelabs")) {
                                    newKey = "sauce:options";
                                } else if (remoteWebDriverUrl.contains("lambdatest")) {
                                    newKey = "lt:options";
                                } else if (remoteWebDriverUrl.contains("katalon")) {
                                    newKey = "katalon:options";
                                } else {
                                    // Default to cloud:options for other providers
                                    newKey = "cloud:options";
                                }
                            }
                             // Rule 1: If key is in AppiumConstants.APPIUM_PREFIX_REQUIRED_CAPS, add 'appium:' prefix 
                            else if (AppiumConstants.APPIUM_PREFIX_REQUIRED_CAPS.contains(key)) {
                                newKey = "appium:" + key;
                            }
                        }

                        newCaps.put(newKey, value);
                        // The flag becomes true as soon as any single key was renamed.
                        hasChange = hasChange || !newKey.equals(key);
                    }

                    // Returning the original object keeps the file's formatting whenever no key
                    // changed.
                    if (!hasChange) return text;

                    root.put(outerKey, newCaps);
                    // The whole document is re-serialized with Jackson's default pretty printer,
                    // so the original whitespace is not kept.
                    String result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
                    return text.withText(result);
                } catch (Exception e) {
                    // Any exception from parsing or writing leaves the file unchanged.
                    return text;
                }
            }
        };
    }
}
