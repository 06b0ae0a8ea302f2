/*
 * Builds the read-only view of a domain element's basic data as one row of caption labels and bold
 * value labels: collection type, id, region and session. initLayout clears mainComponent first, so
 * calling it again replaces the row instead of adding another.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.ui.Messages;

/**
 * komponent zawierający dane podstawowe elementu słownika w formie wyróżcnionej etykiety
 */
class BasicDataReadModeComponent {

    private DomainElementBasicDataComponent mainComponent;
    private DomainElementDto dto;

    BasicDataReadModeComponent(DomainElementBasicDataComponent mainComponent, DomainElementDto dto) {
        this.mainComponent = mainComponent;
        this.dto = dto;
    }

    void initLayout() {
        mainComponent.clearLayout();
        mainComponent.addComponents(createDataLayout());
    }

    private Layout createDataLayout() {
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        firstRow(layout);
        return layout;
    }

    private void firstRow(HorizontalLayout layout) {
        addLabels("dov.baseSection.type", dto.getCollectionTypeCode(), 180, layout);
        addLabels("dov.baseSection.id", Integer.toString(dto.getId()), 100, layout);
        // A blank region number is shown as "-".
        addLabels("dov.baseSection.region", StringUtils.defaultIfBlank(dto.getRegionNumber(), "-"), 180, layout);
        // A width of -1 means no fixed width: the session value gets expand ratio 1 and takes the
        // rest of the row.
        addLabels("dov.baseSection.session", dto.getInSession(), -1, layout);
    }

    private void addLabels(String messagePropertyId, String value, int width, HorizontalLayout layout) {

        Label label = new Label(Messages.message(messagePropertyId) + ":");
        label.setSizeUndefined();
        Label data = new Label(value);
        data.addStyleName("bold");

        layout.addComponents(new Component[]{label, data});
        // A positive width fixes the value label in pixels, while captions are sized to their
        // text.
        if (width > 0) {
            data.setWidth(width, Sizeable.Unit.PIXELS);
        } else {
            layout.setExpandRatio(data, 1.0f);
        }
    }
}
