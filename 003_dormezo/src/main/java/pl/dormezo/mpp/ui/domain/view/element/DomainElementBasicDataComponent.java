/*
 * Shows an element's basic data inside a vertical layout that this class owns but does not fill;
 * clearLayout and addComponents let other classes in the package swap its contents. A read-mode
 * component, built from this object and the dto, lays out the contents on init and again on
 * cancel. Cancel also tells the presenter that editing has ended.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

class DomainElementBasicDataComponent extends CustomComponent {
    private static final long serialVersionUID = -1609463330242174427L;

    private transient DomainElementPresenter presenter;
    private transient DomainElementDto dto;
    private transient BasicDataReadModeComponent readComponent;

    private VerticalLayout mainLayout;

    DomainElementBasicDataComponent(DomainElementPresenter presenter, DomainElementDto dto) {
        this.presenter = presenter;
        this.dto = dto;
        this.readComponent = new BasicDataReadModeComponent(this, dto);
        init();
    }

    private void init() {
        mainLayout = new VerticalLayout();
        mainLayout.setMargin(new MarginInfo(false, false, true, false));
        mainLayout.setSpacing(true);
        readComponent.initLayout();
        setCompositionRoot(mainLayout);
    }

    void clearLayout() {
        mainLayout.removeAllComponents();
    }

    void addComponents(Component... components) {
        for(Component component: components) {
            mainLayout.addComponent(component);
        }
    }

    /**
     * Editing is allowed only when the element does not disable it and the presenter grants write
     * access.
     */
    boolean isEditionEnable() {
        return !dto.isEditionDisable() && presenter.isWriteAccess();
    }

    void cancelClicked() {
        readComponent.initLayout();
        presenter.editionStatus(false);
    }
}
