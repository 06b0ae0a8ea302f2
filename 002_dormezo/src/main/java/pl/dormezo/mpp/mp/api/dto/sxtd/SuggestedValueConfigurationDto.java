/*
 * Stores which value provider suggests values for an attribute, together with that provider's
 * settings as a string map. Settings can be set as a whole map, one key at a time, or from a list
 * of enum values serialized into one CSV line under the key "values". The last two ways create the
 * map on first use and write into whichever map is currently held.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuggestedValueConfigurationDto implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(SuggestedValueConfigurationDto.class);

    private static final long serialVersionUID = 1L;

    private Integer attributeId;

    private String valueProviderName;

    private Map<String, String> valueProviderSettings;

    public SuggestedValueConfigurationDto() {
    }

    public SuggestedValueConfigurationDto(Integer attributeId) {
        this.attributeId = attributeId;
    }

    public void setValueProviderSettings(final Map<String, String> valueProviderSettings) {
        this.valueProviderSettings = valueProviderSettings;
    }

    /**
     * The map is created lazily, so a map given earlier is written into rather than replaced.
     */
    public void setValueProviderSettingsProperty(final String key, final String value) {
        if (valueProviderSettings == null) {
            valueProviderSettings = new HashMap<>();
        }
        valueProviderSettings.put(key, value);
    }

    public void setValueProviderSettings(List<String> enumSuggestedValuesList) {
        if (enumSuggestedValuesList == null) {
            // A null list stores "values" as null rather than removing the key.
            setValueProviderSettingsProperty("values", null);
            return;
        }
        // Backslashes are doubled before writing, so ["a", "x\y"] yields "a","x\\y" plus a line
        // ending under writeNext's default quoting.
        enumSuggestedValuesList = enumSuggestedValuesList.stream()
                .map(input -> input.replace("\\", "\\\\"))
                .collect(Collectors.toList());
        StringWriter stringWriter = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(stringWriter);
        csvWriter.writeNext(enumSuggestedValuesList.toArray(new String[enumSuggestedValuesList.size()]));
        String valuesSerialized = stringWriter.toString();
        // The text is read before closing; a close failure is only logged, and the setting is
        // still stored.
        try {
            csvWriter.close();
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
        }
        setValueProviderSettingsProperty("values", valuesSerialized);
    }

    public Integer getAttributeId() {
        return attributeId;
    }

    public String getValueProviderName() {
        return valueProviderName;
    }

    public Map<String, String> getValueProviderSettings() {
        return valueProviderSettings;
    }

    public void setAttributeId(final Integer attributeId) {
        this.attributeId = attributeId;
    }

    public void setValueProviderName(final String valueProviderName) {
        this.valueProviderName = valueProviderName;
    }
}
