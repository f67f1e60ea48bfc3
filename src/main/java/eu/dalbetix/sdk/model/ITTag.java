package eu.dalbetix.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A label for a floor ("level"), a room ("room") or a unit ("unit"). JSON:
 * {"key", "category", "labels": {lang: label}, "shortLabels": {lang: shortLabel}}.
 */
public class ITTag {
    private static final String FALLBACK_LANGUAGE = "en";

    public String key;
    public String category;
    public Map<String, String> labels = new LinkedHashMap<>();
    public Map<String, String> shortLabels = new LinkedHashMap<>();

    public ITTag() {
    }

    /**
     * The label in this language, else in English, else the first one, else the key; never null.
     */
    public String getLabel(String language) {
        return pick(labels, language);
    }

    /**
     * The short label in this language, else in English, else the first one, else the key; never
     * null.
     */
    public String getShortLabel(String language) {
        return pick(shortLabels, language);
    }

    private String pick(Map<String, String> values, String language) {
        if (values != null) {
            String value = language != null ? values.get(language) : null;
            if (isEmpty(value)) {
                value = values.get(FALLBACK_LANGUAGE);
            }
            if (isEmpty(value)) {
                for (String candidate : values.values()) {
                    if (!isEmpty(candidate)) {
                        value = candidate;
                        break;
                    }
                }
            }
            if (!isEmpty(value)) {
                return value;
            }
        }
        return key != null ? key : "";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
