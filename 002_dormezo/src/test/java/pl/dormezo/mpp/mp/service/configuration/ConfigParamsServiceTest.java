/*
 * Saves the configuration table twice, the way its screen does. It checks that a row left out is
 * deleted and that a changed row keeps its new value and records who changed it and when.
 */
package pl.dormezo.mpp.mp.service.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

/**
 * The configuration table is saved whole, as its screen sends it: new rows are added, changed rows
 * are updated and stamped with who and when, rows left out are deleted.
 */
public class ConfigParamsServiceTest extends BackendTest {

    /**
     * Test rows sit in their own area, so the filters below touch none of the other rows getAll
     * returns.
     */
    private static final String AREA = "config.test";

    @Autowired
    private ConfigParamsService config;

    @Test
    public void savedTableAddsChangesAndDropsSettings() {
        // Starts from the whole table: saveAll deletes rows missing from the list, so passing only
        // the new rows would drop all the others.
        List<ConfigParamsDto> table = config.getAll();
        table.add(setting("timeout", "30"));
        table.add(setting("color", "red"));
        config.saveAll(table, "admin");

        table = config.getAll();
        table.removeIf(row -> AREA.equals(row.getArea()) && "timeout".equals(row.getParamCode()));
        table.stream().filter(row -> AREA.equals(row.getArea())).forEach(row -> row.setParamValue("blue"));
        config.saveAll(table, "bob");

        assertNull(config.findByAreaAndParamCode(AREA, "timeout"));
        ConfigParamsDto color = config.findByAreaAndParamCode(AREA, "color");
        assertEquals("blue", color.getParamValue());
        // The modifier recorded is the user passed to the second save, not the first.
        assertEquals("bob", color.getModifiedBy());
        assertNotNull(color.getModifiedDate());
    }

    private static ConfigParamsDto setting(String code, String value) {
        ConfigParamsDto setting = new ConfigParamsDto();
        setting.setArea(AREA);
        setting.setParamCode(code);
        setting.setParamValue(value);
        return setting;
    }
}
