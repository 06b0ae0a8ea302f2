/*
 * Backs the right details screen. showView wraps the passed right, or a new empty one, in a bean
 * item and installs a fresh view. The view calls back here for the role list, the code-duplication
 * check, saving and deleting. Back navigation goes through the event bus and happens only when the
 * bus reports that a back step is available; otherwise the current screen stays.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.util.BeanItem;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable(value = "/rights/rightDetails")
public class SystemRightDetailsPresenter extends AbstractSystemRightListPresenter {
    @Autowired
    private SystemRoleManagementService roleService;

    private SystemRightDetailsView view;

    @Override
    public void showView(final ShowEventParameters parameters) {
        final BeanItem<SystemRightDto> bean;
        // A null payload opens an empty right, which the view starts in edit mode because its id
        // is null.
        if (parameters.getOther() != null) {
            bean = new BeanItem<>((SystemRightDto) parameters.getOther());
        } else {
            bean = new BeanItem<>(new SystemRightDto());
        }
        view = new SystemRightDetailsView(this, bean);
        UIUtils.setMainContent(view);
    }

    /**
     * Deletes first, then leaves the screen if a back step exists, and shows the confirmation in
     * either case.
     */
    public void remove(final Integer rightId) {
        rightService.delete(rightId);
        processBack();
        Notification.show(Messages.message("settings.right.delete.confirmation"));
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    public void save(final SystemRightDto bean, final Set<SystemRole> primaryRole) {
        rightService.save(bean, primaryRole);
        Notification.show(Messages.message("settings.right.save.confirmation"));
        // Only a right that still has no id after saving leaves the screen; an existing right
        // stays, and the view switches itself back to read mode.
        if (bean.getId() == null) {
            processBack();
        }
    }

    List<SystemRole> getAllRoles() {
        return roleService.getRoles();
    }

    boolean isCodeUsed(final String code, final Integer idToSkip) {
        return rightService.isCodeUsed(code, idToSkip);
    }
}
