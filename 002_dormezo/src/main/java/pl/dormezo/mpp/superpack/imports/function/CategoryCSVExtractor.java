/*
 * Turns a comma-separated list of category names into the matching category objects, using a
 * name-keyed map given at construction. Only the first CSV line is parsed, and names absent from
 * the map are dropped without any error.
 */
package pl.dormezo.mpp.superpack.imports.function;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

class CategoryCSVExtractor {
    private static Logger log = LoggerFactory.getLogger(CategoryCSVExtractor.class);
    private Map<String, CategoryDto> nameToCategoryMapping;

    CategoryCSVExtractor(Map<String, CategoryDto> nameToCategoryMapping) {
        this.nameToCategoryMapping = nameToCategoryMapping;
    }

    Collection<CategoryDto> extractExistingCategories(String categoriesCSV) {
        Collection<String> categoryNames = getCategoryNames(categoriesCSV);

        return getExistingCategories(categoryNames);
    }

    List<String> getCategoryNames(String categoriesCSV) {
        // Null, empty or whitespace-only input yields an empty list, so no CSV parsing is
        // attempted.
        if (StringUtils.isBlank(categoriesCSV)) {
            return Collections.emptyList();
        }
        try (CSVReader csvReader = new CSVReader(new StringReader(categoriesCSV))
        ) {
            // Only the first record is returned, so fields on later lines are ignored. An
            // IOException is wrapped in ImportException so callers see a single import failure
            // type.
            return Arrays.asList(csvReader.readNext());
        } catch (IOException e) {
            log.error("Error reading categories from xlsx file", e);
            throw new ImportException("could not read categories from xlsx file", e);
        }
    }

    private Collection<CategoryDto> getExistingCategories(Collection<String> categoryNames) {
        Collection<CategoryDto> categories = new ArrayList<>();
        // Input order and duplicates are kept: with a map holding only A, the input "A,B,A" yields
        // [A, A].
        for (String categoryName : categoryNames) {
            if (nameToCategoryMapping.containsKey(categoryName)) {
                categories.add(nameToCategoryMapping.get(categoryName));
            }
        }
        return categories;
    }

}
