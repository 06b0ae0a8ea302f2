/*
 * Checks that importing a tag read from a file, when a tag of that name is already stored,
 * overwrites the stored tag's description and leaves it active.
 */
package pl.dormezo.mpp.imports.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;

/**
 * A tag read from a file (a superpack's LoadTags step, a snapshot, the tags import) updates the
 * stored tag of that name, which stays in use.
 */
public class CategoryImportFacadeTest extends BackendTest {

    @Autowired
    private CategoryImportFacade imports;
    @Autowired
    private CategoryManagementService categories;

    @Test
    public void importedTagUpdatesTheStoredOneAndKeepsItActive() {
        CategoryDto stored = new CategoryDto();
        stored.setName("Home");
        stored.setDescription("old");
        categories.add(stored);

        CategoryDto read = new CategoryDto();
        read.setName("Home");
        read.setDescription("from the file");
        // The second argument is true here, and the test only checks the outcome under that value.
        imports.importCategory(read, true);

        // Reads by the id of the tag added above, so the assertions look at the original record
        // and not at any other tag of the same name.
        CategoryDto updated = categories.getById(stored.getId());
        assertEquals("from the file", updated.getDescription());
        assertTrue(updated.isActive());
    }
}
