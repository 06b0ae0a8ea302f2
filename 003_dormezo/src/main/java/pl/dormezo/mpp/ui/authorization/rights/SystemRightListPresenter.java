package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable(value = "/rights")
public class SystemRightListPresenter extends AbstractSystemRightListPresenter {
    private SystemRightListView listView;

    @Override
    public void showView(final ShowEventParameters parameters) {
        // A fresh view is built when the screen is opened from the menu or has no view yet. Any
        // other show reuses the existing view and reloads its data.
        if (parameters.isFireFromMenu() || listView == null) {
            listView = new SystemRightListView(this);
        } else {
            listView.refreshGrid();
        }
        UIUtils.setMainContent(listView);
    }

    public List<SystemRightDto> getRights() {
        return rightService.getRights();
    }

    void editRight(final SystemRightDto dto) {
        // A null dto opens the details view for a new right.
        eventBus.fireEvent(Event.newShowEvent(SystemRightDetailsPresenter.class, dto));
    }
}
