/*
 * Checks that the region details view disables its remove button when the presenter grants write
 * access but its region service returns false from every method it is called with. The presenter
 * is an anonymous subclass whose service is a JDK dynamic proxy. The view gets a bean item around
 * a minimal region, and the button is looked up by its caption.
 */
package pl.dormezo.mpp.ui.region;

import static org.junit.Assert.assertFalse;
import static pl.dormezo.mpp.ui.TestUi.button;

import com.vaadin.ui.UI;
import com.vaadin.v7.data.util.BeanItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.TestUi;

/**
 * The details of a stored region, as a user with write access sees them.
 */
public class RegionDetailsViewTest {

    @After
    public void leaveUi() {
        // Clears the current UI held for this thread, so a UI from this test does not reach the
        // next one.
        UI.setCurrent(null);
    }

    @Test
    public void regionThatMayNotBeRemovedOffersNoRemoval() {
        TestUi.enter();
        RegionDto region = new RegionDto();
        region.setId(1);
        region.setCode("R1");
        RegionDetailsPresenter presenter = new RegionDetailsPresenter() {
            {
                // the service refuses the removal of every region
                regionService = (RegionService) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{RegionService.class}, (proxy, method, args) -> false);
            }

            // Write access is granted so that only the service's refusal can account for the
            // disabled button.
            @Override
            public boolean isWriteAccess() {
                return true;
            }

            // Returns an empty version list, so building the view loads no versions for region 1.
            @Override
            List<RegionVersionDto> getRegionVersionList(Integer regionId) {
                return new ArrayList<>();
            }
        };

        RegionDetailsView view = new RegionDetailsView(presenter, new BeanItem<>(region));

        // The button is found by its caption from the message bundle, so a changed message key
        // breaks the lookup, not the assertion.
        assertFalse(button(view, Messages.message("common.remove")).isEnabled());
    }
}
