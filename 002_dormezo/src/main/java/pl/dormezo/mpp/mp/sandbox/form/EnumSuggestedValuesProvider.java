/*
 * Turns the comma-separated "values" setting into a list of suggestions. It parses the text with
 * OpenCSV, so a quoted entry may itself contain commas.
 */
package pl.dormezo.mpp.mp.sandbox.form;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Suggested values provider based on a predefined, comma-separated list of values.
 */
@Component("enumSuggestedValuesProvider")
public class EnumSuggestedValuesProvider implements SuggestedValuesProvider {
    private static final Logger log = LoggerFactory.getLogger(EnumSuggestedValuesProvider.class);

    public static final String KEY_VALUES = "values";
    public static final char LIST_SEPARATOR = ',';

    @Override
    public Collection<String> getSuggestedValues(Map<String, String> settings) {
        // A null settings map, or a missing or blank values entry, yields an empty list rather
        // than an error.
        String valuesAsText = (settings == null) ? StringUtils.EMPTY : settings.get(KEY_VALUES);

        if (StringUtils.isBlank(valuesAsText)) {
            return Collections.emptyList();
        }

        try {
            CSVParser csvParser = new CSVParserBuilder().withSeparator(LIST_SEPARATOR).build();
            // Only the first CSV record is read, so an unquoted line break ends the list. For
            // example, a,"b,c",d yields three items: a, then b,c, then d.
            try (CSVReader csvReader = new CSVReaderBuilder(new StringReader(valuesAsText)).withCSVParser(csvParser).build()) {
                // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from
                // the result.
                return Arrays.asList(csvReader.readNext());
            }
        } catch (IOException e){
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
