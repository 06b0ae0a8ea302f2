/*
 * Builds the users list view on a test UI, with a presenter that returns one active user, anna,
 * who has an empty role set. It finds the first FilterGrid in the view's component tree, filters
 * the login column by "a", and expects the grid's data provider to still count that user. The
 * current UI is cleared after the test.
 */
package pl.dormezo.mpp.ui.authorization.users;

import static org.junit.Assert.assertEquals;
import static pl.dormezo.mpp.ui.TestUi.components;

import com.vaadin.data.provider.Query;
import com.vaadin.ui.UI;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.ui.TestUi;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;

/**
 * The users list keeps a user without roles while only the login is filtered.
 */
public class UsersListViewTest {

    @After
    public void leaveUi() {
        UI.setCurrent(null);
    }

    @Test
    public void loginFilterKeepsUserWithoutRoles() {
        TestUi.enter();
        UsersListView view = new UsersListView(new UsersListPresenter() {
            @Override
            public List<UserListingDto> getUsers() {
                UserListingDto anna = new UserListingDto();
                anna.setLogin("anna");
                anna.setCreateDateTime(LocalDateTime.now());
                anna.setStatus(UserStatus.ACTIVE);
                // Empty roles, not null: the user without roles is the case under test.
                anna.setRoles(Collections.emptySet());
                return Collections.singletonList(anna);
            }
        });
        // The first FilterGrid in a depth-first walk of the view.
        FilterGrid<?> grid = components(view).filter(FilterGrid.class::isInstance).map(FilterGrid.class::cast).findFirst().get();

        // "a" matches the login "anna", so the user must stay after filtering.
        grid.updateFilter("login", "a");

        // The size for an empty query counts the rows left after the grid's filter, here one.
        assertEquals(1, grid.getDataProvider().size(new Query<>()));
    }
}
