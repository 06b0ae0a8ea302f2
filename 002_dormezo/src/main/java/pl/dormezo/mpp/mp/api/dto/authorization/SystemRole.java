/*
 * Data object for a system role, holding a code, description, creation date and the users and
 * rights linked to it. Identity rests only on the numeric id, where 0 marks a role not yet saved.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class SystemRole {

    public static final Comparator<SystemRole> ROLE_BY_CODE_ORDER = Comparator.comparing(SystemRole::getCode);

    private static final int MAX_DESCRIPTION_LENGTH = 255;

    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_CREATE_DATE = "createDate";
    public static final String PROPERTY_USERS = "users";
    public static final String PROPERTY_RIGHTS = "rights";

    @Setter
    @Getter
    private int id;
    /**
     * Validation accepts codes of 1 to 32 characters, though the default is empty.
     */
    @Getter
    @Setter
    @Size(min = 1, max = 32, message = "{common.incorrectName}")
    private String code = "";
    @Getter
    @Setter
    @Size(max = MAX_DESCRIPTION_LENGTH, message = "{common.incorrectDescription}")
    private String description = "";
    @Getter
    @Setter
    private Date createDate;

    @Setter
    private Set<SystemUser> users = new HashSet<>();

    /**
     * Membership follows SystemRightDto.equals, so adding a right with the same id, or with no id
     * and the same code, leaves the set unchanged.
     */
    @Setter
    private Set<SystemRightDto> rights = new HashSet<>();


    public SystemRole() {
    }

    public Set<SystemUser> getUsers() {
        return users;
    }

    public void addUser(SystemUser userDto) {
        this.users.add(userDto);
    }

    public Set<SystemRightDto> getRights() {
        return rights;
    }

    public void addRight(SystemRightDto rightDto) {
        this.rights.add(rightDto);
    }

    public boolean isNewObject() {
        return this.getId() == 0;
    }

    /**
     * Depends only on id: for example, id 5 gives 31 * 1 + 5 = 36, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SystemRole other = (SystemRole) obj;
        // Code and the other fields are ignored, so any two roles with id 0 compare equal.
        return id == other.id;
    }

    /**
     * The copy starts with empty user and right sets; only the scalar fields are carried over.
     */
    public SystemRole copy() {
        SystemRole sr = new SystemRole();
        sr.setId(this.id);
        sr.setCode(this.code);
        sr.setDescription(this.description);
        sr.setCreateDate(this.createDate);
        return sr;
    }

}
