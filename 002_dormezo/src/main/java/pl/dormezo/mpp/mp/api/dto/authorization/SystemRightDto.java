/*
 * Data object for a system right, holding a code, description, creation date and the set of roles
 * that hold it. Identity rests on the database id once one exists and on the code before that.
 * Bean validation limits code and description to 255 characters, and the code must not be empty.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Uwaga, kod nalezy do tozsamosci obiektu. Powoduje to problemy przy nadawaniu roli uprawnien analogicznych do tych, ktore posiada, powinno sie wykorzystac identyfikator (id)
 */
@ToString
public class SystemRightDto {
    public static final Comparator<SystemRightDto> RIGHT_BY_CODE_ORDER = Comparator.comparing(SystemRightDto::getCode);

    private static final int MAX_NAME_LENGTH = 255;

    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_CREATE_DATE = "createDate";
    public static final String PROPERTY_ROLES = "roles";

    @Getter
    @Setter
    private Integer id;
    @Getter
    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = MAX_NAME_LENGTH, message = "{common.incorrectName}")
    private String code = "";
    @Getter
    @Setter
    @Size(max = MAX_NAME_LENGTH, message = "{common.incorrectDescription}")
    private String description = "";
    @Getter
    @Setter
    private Date createDate;

    @Setter
    private Set<SystemRole> roles = new HashSet<>();

    public SystemRightDto() {
    }

    /**
     * Stores the code as given; unlike setCode, it does not upper-case it.
     */
    public SystemRightDto(String code) {
        this.code = code;
    }

    /**
     * Upper-cases the input, so "admin" is stored as "ADMIN"; a null argument throws
     * NullPointerException.
     */
    public void setCode(String code) {
        this.code = code.toUpperCase();
    }

    public void add(SystemRole roleDto) {
        this.roles.add(roleDto);
    }

    public Set<SystemRole> getRoles() {
        return roles;
    }

    public boolean isNewObject() {
        return this.getId() == null;
    }

    /**
     * Only the id takes part, so every right without an id hashes to 31 (31 * 1 + 0), which keeps
     * hashing consistent with equals for unsaved rights.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SystemRightDto other = (SystemRightDto) obj;
        // Two rights without an id are equal when their codes match; a right with an id never
        // equals one without.
        if (id == null) {
            if (other.id != null) return false;
            return StringUtils.equals(code, other.code);
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * The copy carries id, code, description and date but starts with an empty role set; the code
     * goes through the constructor, so its case is kept.
     */
    public SystemRightDto copy() {
        SystemRightDto sr = new SystemRightDto(this.code);
        sr.setId(this.id);
        sr.setDescription(this.description);
        sr.setCreateDate(this.createDate);
        return sr;
    }

}
