/*
 * Builds the extra-attributes section of element E1 on a test UI, with a presenter that grants
 * write access, and reads the component's private table field by reflection to count its rows. One
 * test enters edit mode, adds two rows, removes the first row through the button in its "x" column
 * and adds again, expecting four rows. Another test expects a literal beginning with "$" to be
 * shown as one row. The security context and current UI are cleared after each test.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import static org.junit.Assert.assertEquals;
import static pl.dormezo.mpp.ui.TestUi.button;
import static pl.dormezo.mpp.ui.TestUi.components;

import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.v7.ui.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.TestUi;

/**
 * The extra attributes section of a domain element: its rows in read and edit mode.
 */
public class DomainElementExtraAttrComponentTest {

    @After
    public void leave() {
        SecurityContextHolder.clearContext();
        UI.setCurrent(null);
    }

    @Test
    public void rowAddedAfterARemovalIsShown() {
        // This test is authenticated with the PAR_W right only, set before the component is built;
        // the other test sets no authentication.
        UserCacheEntry rights = new UserCacheEntry();
        rights.addRight(SystemRights.PAR_W.name());
        SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(new MppUserDetails(new SystemUser(), rights)));
        TestUi.enter();
        // The section starts with two rows, a and b.
        DomainElementExtraAttrComponent component = component(new DomainElementExtraAttrDto("a"), new DomainElementExtraAttrDto("b"));

        // Buttons are found by their localized captions, so the test follows the message bundle.
        button(component, Messages.message("common.edit")).click();
        Button add = button(component, Messages.message("common.add"));
        add.click();
        add.click();
        Table table = (Table) ReflectionTestUtils.getField(component, "table");
        ((Button) table.getItem(0).getItemProperty("x").getValue()).click();
        add.click();

        // 2 starting rows + 2 added − 1 removed + 1 added gives 4.
        assertEquals(4, table.size());
    }

    @Test
    public void literalStartingWithDollarIsShown() {
        TestUi.enter();
        DomainElementExtraAttrDto price = new DomainElementExtraAttrDto("price");
        // A literal beginning with "$", the case under test.
        price.setLiteral("$100");

        DomainElementExtraAttrComponent component = component(price);

        // The single attribute must still appear as one row.
        assertEquals(1, ((Table) ReflectionTestUtils.getField(component, "table")).size());
    }

    private static DomainElementExtraAttrComponent component(DomainElementExtraAttrDto... attributes) {
        DomainElementDto dto = new DomainElementDto("E1");
        // The attributes are copied into an ArrayList, so the list can grow and shrink as rows are
        // added and removed.
        dto.setExtraAttributes(new ArrayList<>(Arrays.asList(attributes)));
        // A presenter that always grants write access, offers no dictionary types and ignores
        // edit-status changes.
        return new DomainElementExtraAttrComponent(new DomainElementPresenter() {
            @Override
            public boolean isWriteAccess() {
                return true;
            }

            @Override
            List<String> getFuncParamDictionaryType() {
                return new ArrayList<>();
            }

            @Override
            public void editionStatus(boolean started) {
                // no view to tell
            }
        }, dto);
    }
}
