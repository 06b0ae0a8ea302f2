/*
 * Runs ExtractFunctionImporter on an in-memory extract workbook and checks the comparison window
 * that ExtractImportHandler builds from the result. MpService is a proxy standing in for the
 * function listing. The importer compares each extract row's code and checksum with the listing
 * and records one status per code in the handler. find walks the ComparisonResults component tree
 * down to its Table, where each code's status message is read.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import static org.junit.Assert.assertEquals;

import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.v7.ui.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.ui.mp.function.imports.ExtractFunctionImporter;
import pl.dormezo.mpp.ui.mp.function.listing.Function2ListPresenter;

/**
 * A function extract read back and compared with the function listing.
 */
public class ExtractComparisonTest {

    @Test
    public void eachCodeIsEqualOnlyInTheExtractOrNotInIt() throws Exception {
        // Its digest is copied into the extract, so both sides carry the same checksum and the
        // code counts as Equal.
        FunctionDto same = function("f.same");
        List<FunctionDto> listing = Arrays.asList(same, function("f.listed"));
        // countFunctions answers the list size and every other method answers the list itself, so
        // any listing query the importer makes yields both functions.
        MpService mpService = (MpService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MpService.class},
                (proxy, method, args) -> method.getName().equals("countFunctions") ? listing.size() : listing);
        ExtractImportHandler handler = new ExtractImportHandler(null, null, Function2ListPresenter.class, false);

        new ExtractFunctionImporter("extract.xlsx", new FunctionFilter(), mpService, handler)
                .importAction(extract(new String[]{"f.same", same.getDigest()}, new String[]{"f.extracted", "abc"}), "extract.xlsx");

        // ComparisonResults is an inner class, so it is created through this handler and shows the
        // statuses the import recorded in it.
        Table table = find(handler.new ComparisonResults(), Table.class);
        // Table items are keyed by code, and the status text is in the statusMsg property; each
        // code gets a different status here.
        assertEquals(Arrays.asList("Only in the extract", "Not in the extract", "Equal"), Arrays.asList(
                table.getContainerProperty("f.extracted", "statusMsg").getValue(),
                table.getContainerProperty("f.listed", "statusMsg").getValue(),
                table.getContainerProperty("f.same", "statusMsg").getValue()));
    }

    /**
     * A rhino function whose body includes its code, so that the two functions differ in content
     * as well as in name.
     */
    private static FunctionDto function(String code) {
        FunctionDto function = new FunctionDto();
        function.setName(code);
        function.setType("rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto();
        impl.setArguments("ctx");
        impl.setBody("return '" + code + "';");
        function.setImpl(impl);
        return function;
    }

    /**
     * An extract as the program writes it: a header row, then code, checksum and an empty region cell.
     */
    private static ByteArrayInputStream extract(String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet();
            // Row 0 holds only the header cell; data rows start at index 1, one per argument
            // array, with the code in column 0 and the checksum in column 1.
            sheet.createRow(0).createCell(0).setCellValue("Code");
            for (int i = 0; i < rows.length; i++) {
                sheet.createRow(i + 1).createCell(0).setCellValue(rows[i][0]);
                sheet.getRow(i + 1).createCell(1).setCellValue(rows[i][1]);
            }
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * Depth-first search: returns the root if it has the type, otherwise recurses into the
     * children of containers in iteration order and returns the first match, or null when there is
     * none.
     */
    private static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
