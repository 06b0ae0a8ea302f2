/*
 * Opens sandbox types and their attributes in SandboxTypesDefinitionPresenter. It resolves names
 * to ids through SandboxTypesDefinitionService and fires a show event on the EventBus. Both
 * navigation methods are package-private and look the type up by name first. An unknown type or
 * attribute shows a notification naming it and fires no event. The attribute path finds the
 * attribute id with a linear scan over the type's attributes.
 */
package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.sandbox.OpenSandboxElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.sandbox.SandboxTypesDefinitionPresenter;

/**
 * Navigator to sandbox elements.
 *
 */
@SpringComponent
@UIScope
public class SandboxNavigator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SandboxNavigator.class);

    private EventBus eventBus;
    private SandboxTypesDefinitionService sandboxService;

    @Autowired
    public SandboxNavigator(EventBus eventBus, SandboxTypesDefinitionService sandboxService) {
        this.eventBus = eventBus;
        this.sandboxService = sandboxService;
    }

    /**
     * Opens a sandbox type in the sandbox presenter.
     *
     * @param typeName sandbox type name
     */
    void navigateToSandboxType(String typeName) {
        // A null result means no type has this name, and the method stops before logging or firing
        // anything.
        SandboxTypeDto type = sandboxService.getTypeByName(typeName);
        if (type == null) {
            Notification.show(Messages.message("common.sandboxTypeNotFound", typeName));
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("navigating to sandbox type {}", typeName);
        }
        // Built with the type id alone, unlike the two-id form used for attributes.
        OpenSandboxElementDto openElementDto = new OpenSandboxElementDto(type.getId());
        eventBus.fireEvent(Event.newShowEvent(SandboxTypesDefinitionPresenter.class, openElementDto));
    }

    /**
     * Opens a sandbox attribute in the sandbox presenter.
     *
     * @param typeName      type name containing the attribute
     * @param attributeName attribute name
     */
    void navigateToSandboxAttribute(String typeName, String attributeName) {
        // The type is resolved first because the attribute scan needs its id.
        SandboxTypeDto type = sandboxService.getTypeByName(typeName);
        if (type == null) {
            Notification.show(Messages.message("common.sandboxTypeNotFound", typeName));
            return;
        }
        Integer attributeId = getAttributeId(type.getId(), attributeName);
        if (attributeId == null) {
            // The message arguments are the attribute name first and the type name second.
            Notification.show(Messages.message("common.sandboxAttributeNotFound", attributeName, typeName));
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("navigating to attribute {} in type {}", attributeName, typeName);
        }
        // Carries both the type id and the resolved attribute id.
        OpenSandboxElementDto openElementDto = new OpenSandboxElementDto(type.getId(), attributeId);
        eventBus.fireEvent(Event.newShowEvent(SandboxTypesDefinitionPresenter.class, openElementDto));
    }

    /**
     * Returns the id of the first attribute whose name matches exactly, or null when none matches.
     * StringUtils.equals is null-safe, so a null attributeName matches only an attribute with a
     * null name. The match is case-sensitive: with attributes "age" and "Age", the name "Age"
     * finds only the second.
     */
    private Integer getAttributeId(int typeId, String attributeName) {
        for (SandboxAttributeDto attribute : sandboxService.getAllAttributes(typeId)) {
            if (StringUtils.equals(attributeName, attribute.getName())) {
                return attribute.getId();
            }
        }
        return null;
    }
}
