/*
 * Integration tests that move the context model, meaning sandbox types and their attributes, from
 * one profile to another through files. ContextModelTest.workOn selects the working profile and
 * defineModel fills it. The model then goes one of two ways: SandboxExcelExporter writes an
 * in-memory workbook that SandboxExcelImporter reads back, or GmoSandboxService and
 * DefinitionPrinter print a definition that SandboxImporter applies. Success is judged by
 * comparing the printed definitions of the source and target profiles.
 */
package pl.dormezo.mpp.imports.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import pl.dormezo.hyperon.persistence.config.DefinitionParser;
import pl.dormezo.hyperon.persistence.config.DefinitionPrinter;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxDao;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxService;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.exports.SandboxExcelExporter;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.service.sxtd.ContextModelTest;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;

/**
 * The context model exported to Excel, or to a definition file, and imported into another profile
 * comes back the same: types with the root flag and table, attributes with their persistence (and,
 * through Excel, their suggested values).
 */
public class ContextModelFilesTest extends BackendTest {

    @Autowired
    private SandboxTypesDefinitionService service;
    @Autowired
    private SandboxImporter sandboxImporter;
    /**
     * The qualified data source backs the GmoSandboxService that the definition-file test builds
     * by hand.
     */
    @Autowired
    @Qualifier("dataSource")
    private DataSource dataSource;

    @Test
    public void exportedModelImportsIntoAnotherProfile() throws Exception {
        ContextModelTest.workOn("CTXX");
        ContextModelTest.defineModel(service, "CTXX");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        new SandboxExcelExporter().export(xlsx, "CTXX", service);

        ContextModelTest.workOn("CTXY");
        SandboxExcelImporter importer = new SandboxExcelImporter();
        // The importer is created with new rather than injected, so its service field must be set
        // before validatedata runs.
        importer.service = service;
        // The workbook is read and checked first; saveData runs only after the error list is
        // asserted empty.
        importer.validatedata(xlsx);
        assertTrue(importer.getAllErrors().toString(), importer.getAllErrors().isEmpty());
        importer.saveData();

        // Both profiles are printed with the same standard printer, so any difference between
        // their definitions fails the comparison.
        assertEquals(DefinitionPrinter.standardPrinter(service.getBundleDef("CTXX")).print(),
                DefinitionPrinter.standardPrinter(service.getBundleDef("CTXY")).print());
    }

    @Test
    public void importRemovingMissingTypesKeepsTheTypesOfTheFile() throws Exception {
        ContextModelTest.workOn("CTXR");
        ContextModelTest.defineModel(service, "CTXR");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        new SandboxExcelExporter().export(xlsx, "CTXR", service);
        SandboxTypeDto extra = new SandboxTypeDto();
        extra.setName("Extra");
        // Extra is defined after the export, so it is absent from the file, and removeOldTypes
        // should delete it.
        service.defineType("CTXR", extra);
        // Quote's id is kept to show that the import updates the existing type in place rather
        // than recreating it.
        Integer quote = service.getTypeByName("Quote").getId();

        SandboxExcelImporter importer = new SandboxExcelImporter();
        importer.service = service;
        importer.removeOldTypes = true;
        importer.validatedata(xlsx);
        importer.saveData();

        assertNull(service.getTypeByName("Extra"));
        assertEquals(quote, service.getTypeByName("Quote").getId());
    }

    /** The definition-file import (SandboxImporter) does not carry suggested values, so they are left out here. */
    @Test
    public void exportedDefinitionFileImportsIntoAnotherProfile() {
        ContextModelTest.workOn("CTXD");
        ContextModelTest.defineModel(service, "CTXD");
        GmoSandboxService definitions = new GmoSandboxService(new GmoSandboxDao(dataSource));
        // The same two flags are used for both profiles, so the printed texts can be compared
        // directly.
        String definition = DefinitionPrinter.prettyPrinter(definitions.getDefinition("CTXD", true, false)).print();

        ContextModelTest.workOn("CTXE");
        // prepare turns the parsed definition into actions for the current profile, CTXE, and save
        // applies them.
        sandboxImporter.save(sandboxImporter.prepare(new DefinitionParser(definition).parse()));

        assertEquals(definition, DefinitionPrinter.prettyPrinter(definitions.getDefinition("CTXE", true, false)).print());
        // Preparing the same definition again yields no actions, which confirms that CTXE already
        // matches the file.
        assertFalse(sandboxImporter.prepare(new DefinitionParser(definition).parse()).hasActions());
    }
}
