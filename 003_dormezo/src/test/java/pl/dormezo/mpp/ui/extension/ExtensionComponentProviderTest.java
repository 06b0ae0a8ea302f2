/*
 * Feeds ExtensionComponentProvider a list of configuration parameters through a stub
 * ConfigParamsService whose only working method is getAll, which returns the test's own mutable
 * list; the other methods throw, so any other use fails the test. The provider is built when the
 * field is initialised, before each test fills the list with param, so it can only see the
 * parameters if it reads the list after construction. Parameter codes are read as an element id,
 * then the component kind, then detail keys separated by dots, and they are grouped by area.
 */
package pl.dormezo.mpp.ui.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.ui.extension.component.button.DomainAttrExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.button.ExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.grid.column.ExtensionColumnDetails;

public class ExtensionComponentProviderTest {

    /**
     * Shared by reference with the stub. JUnit makes a new test instance per method, so each test
     * starts with an empty list.
     */
    private final List<ConfigParamsDto> params = new ArrayList<>();

    /**
     * Of the stub's methods only getAll has a result; the others throw
     * UnsupportedOperationException.
     */
    private final ExtensionComponentProvider provider = new ExtensionComponentProvider(new ConfigParamsService() {
        @Override
        public ConfigParamsDto findByAreaAndParamCode(String area, String paramCode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isGravatarDisplayingActive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<ConfigParamsDto> getAll() {
            return params;
        }

        @Override
        public void saveAll(List<ConfigParamsDto> newListAll, String createdByName) {
            throw new UnsupportedOperationException();
        }
    });

    @Test
    public void scheduleColumnsAreBuiltFromTheParametersOfTheirArea() {
        // STATUS gets a label with a GET action and a mapping for response OK, with a caption and
        // a color.
        param("SCHEDULE", "STATUS.label.action.get", "http://localhost/status/{number}");
        param("SCHEDULE", "STATUS.label.action.response.OK.caption", "published");
        param("SCHEDULE", "STATUS.label.action.response.OK.color", "Green");
        // ACTION gets a button named approve with an icon, a GET action URL and a response mode.
        param("SCHEDULE", "ACTION.button.approve.icon", "check");
        param("SCHEDULE", "ACTION.button.approve.action.get", "http://localhost/approve/{number}");
        param("SCHEDULE", "ACTION.button.approve.action.response", "print");
        // HISTORY has only an action URL and is expected to be missing from the ids, so an
        // incomplete element is dropped. The DOMAIN_ATTRIBUTE entry reuses the id STATUS in
        // another area and must not leak into SCHEDULE.
        param("SCHEDULE", "HISTORY.label.action.get", "http://localhost/history");
        param("DOMAIN_ATTRIBUTE", "STATUS.caption", "other area");

        // The ids are compared as sets, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("STATUS", "ACTION")), provider.getExtensionElementIds(ExtensionArea.SCHEDULE));
        ExtensionColumnDetails status = (ExtensionColumnDetails) provider.getExtensionComponent(ExtensionArea.SCHEDULE, "STATUS").get();
        // The color is configured as "Green" and read back in lower case.
        assertEquals("green", status.getLabelDetails().get().getResponseDetails("OK").get().getColor());
        ExtensionButtonDetails approve = ((ExtensionColumnDetails) provider
                .getExtensionComponent(ExtensionArea.SCHEDULE, "ACTION").get()).getButtons().iterator().next();
        // The {number} placeholder is replaced by what the resolver returns for it; here every key
        // resolves to "7", which gives the approve URL ending in /7.
        assertEquals("http://localhost/approve/7", approve.getParsedActionUrl(key -> "7"));
    }

    @Test
    public void responseValueWithoutDetailKeyIsSkippedAndTheColumnIsStillRead() {
        param("SCHEDULE", "STATUS.label.action.get", "http://localhost/status/{number}");
        // A value set on the response code itself, with no detail key after it, is skipped instead
        // of failing the whole STATUS column.
        param("SCHEDULE", "STATUS.label.action.response.OK", "published");
        param("SCHEDULE", "STATUS.label.action.response.OK.caption", "published");
        param("SCHEDULE", "STATUS.label.action.response.OK.color", "Green");

        ExtensionColumnDetails status = (ExtensionColumnDetails) provider.getExtensionComponent(ExtensionArea.SCHEDULE, "STATUS").get();
        assertEquals("green", status.getLabelDetails().get().getResponseDetails("OK").get().getColor());
    }

    @Test
    public void componentThatDoesNotValidateIsLeftOut() {
        // calc has only a caption and is expected to be left out because it does not validate;
        // rate has caption, action, response mode, business role and profile.
        param("DOMAIN_ATTRIBUTE", "calc.caption", "Calculate");
        param("DOMAIN_ATTRIBUTE", "rate.caption", "Rate");
        param("DOMAIN_ATTRIBUTE", "rate.action.get", "http://localhost/rate/{code}");
        param("DOMAIN_ATTRIBUTE", "rate.action.response", "print");
        param("DOMAIN_ATTRIBUTE", "rate.business.role", "cover");
        param("DOMAIN_ATTRIBUTE", "rate.profile", "P1");

        List<DomainAttrExtensionButtonDetails> buttons = provider.getExtensionComponents(ExtensionArea.DOMAIN_ATTRIBUTE);

        assertEquals(1, buttons.size());
        assertEquals("Rate", buttons.get(0).getCaption());
        assertEquals("P1", buttons.get(0).getProfileCode());
        // This test adds no SCHEDULE parameters, so that area has no extension.
        assertFalse(provider.hasExtension(ExtensionArea.SCHEDULE));
    }

    /**
     * Appends one parameter to the list that the stub's getAll returns.
     */
    private void param(String area, String code, String value) {
        ConfigParamsDto param = new ConfigParamsDto();
        param.setArea(area);
        param.setParamCode(code);
        param.setParamValue(value);
        params.add(param);
    }
}
