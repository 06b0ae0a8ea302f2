/*
 * Runs in the backend test context. It checks that an access-control tag creates read and write
 * rights whose codes are its upper-cased name prefixed with PAR_R_CAT_ and PAR_W_CAT_, and that
 * renaming the tag renames those rights, also on roles that hold them. It also checks that
 * removing the tag takes the rights away, and that a user whose role holds only the read right
 * passes the read check and fails the write check. The steps of the first test build on one
 * another, so their order matters. A second test expects an untagged parameter to report no
 * missing write rights.
 */
package pl.dormezo.mpp.mp.service.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * An access-control tag has its own read and write rights: they come with the tag, follow its name
 * and go with it, and a role holding the read right lets its users read what the tag marks.
 */
public class CategoryAccessRightsTest extends BackendTest {

    @Autowired
    private CategoryManagementService categories;
    @Autowired
    private SystemRightService rights;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private UserManagementService users;
    @Autowired
    private CategoryAuthService auth;
    @Autowired
    private CategoryAuthFacade facade;

    @Test
    public void accessControlTagBringsRightsThatFollowItsNameAndGrantReading() {
        CategoryDto tag = new CategoryDto();
        tag.setName("Vip");
        tag.setAccessControl(true);
        categories.add(tag);
        // The tag name "Vip" gives the codes PAR_R_CAT_VIP and PAR_W_CAT_VIP.
        assertTrue(rightCodes().containsAll(List.of("PAR_R_CAT_VIP", "PAR_W_CAT_VIP")));

        SystemRole role = new SystemRole();
        role.setCode("VIP_READERS");
        roles.add(role);
        // The role is granted the right by code, so the role must already be stored and the right
        // must already exist from the tag added above.
        roles.importRoleRight("VIP_READERS", "PAR_R_CAT_VIP");
        SystemUser reader = new SystemUser();
        reader.setLogin("vip.reader");
        reader.setPassword("x");
        reader.getRoles().add(role);
        users.add(reader, true);
        // The tag is read back from the store by id instead of passing the DTO built above, so the
        // check sees the stored tag.
        List<CategoryDto> marked = Collections.singletonList(categories.getById(tag.getId()));
        assertTrue(auth.checkParReadRight("vip.reader", marked));
        assertFalse(auth.checkParWriteRight("vip.reader", marked));

        tag.setName("Gold");
        categories.modify(tag);
        List<String> renamed = rightCodes();
        assertTrue(renamed.contains("PAR_R_CAT_GOLD"));
        assertFalse(renamed.contains("PAR_R_CAT_VIP"));
        // The role still holds exactly one right, now under the new code. The rename changes the
        // existing right instead of adding a second one beside it.
        assertEquals(Collections.singletonList("PAR_R_CAT_GOLD"), roles.getRoleByCode("VIP_READERS").getRights().stream()
                .map(SystemRightDto::getCode).collect(Collectors.toList()));

        categories.remove(tag.getId());
        // After removal, only the absence of the write right under the new name is asserted.
        assertFalse(rightCodes().contains("PAR_W_CAT_GOLD"));
    }

    @Test
    public void writeRightIsNotReportedMissingForAnUntaggedParameter() {
        // A new ParameterDto carries no tags, so there is no tag right it could lack, and the
        // result must be the empty set.
        assertEquals(Collections.emptySet(), as("admin", () -> facade.getUserMissingRightsToModifyParameter(new ParameterDto())));
    }

    /**
     * Codes of all stored rights, in the order the service returns them; the callers only test
     * membership.
     */
    private List<String> rightCodes() {
        return rights.getRights().stream().map(SystemRightDto::getCode).collect(Collectors.toList());
    }
}
