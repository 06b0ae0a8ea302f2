package pl.dormezo.mpp.imports.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.persistence.config.DefinitionPrinter;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.exports.SandboxExcelExporter;
import pl.dormezo.mpp.mp.service.sxtd.ContextModelTest;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;

/**
 * The context model exported to Excel and imported into another profile comes back the same:
 * types with the root flag, attributes and their suggested values.
 */
public class ContextModelExcelTest extends BackendTest {

    @Autowired
    private SandboxTypesDefinitionService service;

    @Test
    public void exportedModelImportsIntoAnotherProfile() throws Exception {
        ContextModelTest.workOn("CTXX");
        ContextModelTest.defineModel(service, "CTXX");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        new SandboxExcelExporter().export(xlsx, "CTXX", service);

        ContextModelTest.workOn("CTXY");
        SandboxExcelImporter importer = new SandboxExcelImporter();
        importer.service = service;
        importer.validatedata(xlsx);
        assertTrue(importer.getAllErrors().toString(), importer.getAllErrors().isEmpty());
        importer.saveData();

        assertEquals(DefinitionPrinter.standardPrinter(service.getBundleDef("CTXX")).print(),
                DefinitionPrinter.standardPrinter(service.getBundleDef("CTXY")).print());
    }
}
