/*
 * Exercises tag management in the backend context. A tag is added, modified and removed, and then
 * adding or importing a tag of the same name reuses the removed tag's id, makes it active again
 * and takes the new description. Lookups by name ignore case and no longer find a removed tag. The
 * last test writes an xlsx with a header row and one over-long name, runs the mass importer on it,
 * and expects that file reported as failed with one error.
 */
package pl.dormezo.mpp.mp.service.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.imports.category.CategoryImportFacade;
import pl.dormezo.mpp.imports.category.MassCategoryImporter;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

/**
 * The jobs of the tag screens: add, edit, remove, a removed tag brought back by adding or
 * importing it again, and the import of tags from an xlsx file.
 */
public class TagJobsTest extends BackendTest {

    @Autowired
    private CategoryManagementService categories;
    @Autowired
    private CategoryImportFacade imports;

    @Test
    public void tagIsAddedEditedRemovedAndBroughtBackUnderItsName() {
        // add fills in the id of the DTO passed to it; every later getById on tag.getId() relies
        // on that.
        CategoryDto tag = tag("Motor", "cars");
        categories.add(tag);
        tag.setDescription("cars and bikes");
        categories.modify(tag);
        // The lookup uses lower case against the stored "Motor", so it must ignore case.
        assertEquals("cars and bikes", categories.getByNameIgnoreCase("motor").getDescription());

        categories.remove(tag.getId());
        assertFalse(activeNames().contains("Motor"));
        // A removed tag is neither listed as active nor found by name.
        assertEquals(null, categories.getByNameIgnoreCase("motor"));

        CategoryDto again = tag("Motor", "vehicles");
        categories.add(again);
        // The same id shows the removed tag was brought back, not stored as a new one.
        assertEquals(tag.getId(), again.getId());
        assertTrue(activeNames().contains("Motor"));
        assertEquals("vehicles", categories.getById(tag.getId()).getDescription());
    }

    @Test
    public void removedTagReadFromAFileIsInUseAgain() {
        CategoryDto tag = tag("Marine", "ships");
        categories.add(tag);
        categories.remove(tag.getId());

        imports.importCategory(tag("Marine", "from the file"), true);

        // The import reactivates the removed tag and overwrites its description with the one read
        // from the file.
        assertTrue(categories.getById(tag.getId()).isActive());
        assertEquals("from the file", categories.getById(tag.getId()).getDescription());
    }

    @Test
    public void tagThatCannotBeStoredIsReportedAsFailedByTheXlsxImport() throws Exception {
        // The workbook and its stream are closed by try-with-resources before the importer opens
        // the file.
        Path file = Files.createTempFile("tags", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("Tags");
            sheet.createRow(0).createCell(0).setCellValue("Name");
            // Row 0 holds the header and row 1 a single name of 101 characters, which the store
            // cannot hold, so exactly one tag fails.
            sheet.createRow(1).createCell(0).setCellValue(StringUtils.repeat('L', 101));
            workbook.write(out);
        }
        MassCategoryImporter importer = new MassCategoryImporter(file.toString(), imports, null);

        importer.processUploadedFile();

        // Status of the first and only file, and one error in total for the single bad row.
        assertFalse(importer.getImportStatus().getFileImportStatusList().get(0).isSucceed());
        assertEquals(1, importer.getImportStatus().getErrorsCount());
        Files.delete(file);
    }

    private List<String> activeNames() {
        return categories.getAllActiveCategories().stream().map(CategoryDto::getName).collect(Collectors.toList());
    }

    /**
     * Builds a tag DTO without an id and without the access-control flag.
     */
    private static CategoryDto tag(String name, String description) {
        CategoryDto tag = new CategoryDto();
        tag.setName(name);
        tag.setDescription(description);
        return tag;
    }
}
