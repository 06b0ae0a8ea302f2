package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@ToString
public abstract class ParameterLevelDto {
    /**
     * Shared by every instance of every subclass; each call to setNewTmpId takes the next value
     * after it.
     */
    private static int lastId = 0;

    @Getter
    @Setter
    private int id;
    @Getter
    @Setter
    private String code;
    @Getter
    @Setter
    private String label;
    @Getter
    @Setter
    private String type;
    @Getter
    @Setter
    private String foreignKey;
    @Getter
    @Setter
    private int newTmpId;

    @JsonIgnore
    public int getId() {
        return this.id;
    }

    /**
     * The first call gives 1. If lastId is 4, this sets newTmpId to 5 and lastId to 5.
     */
    public synchronized void setNewTmpId() {
        this.newTmpId = lastId + 1;
        lastId = newTmpId;
    }

    /**
     * Copies everything except newTmpId, so the target keeps its own temporary id.
     */
    protected void copyTo(ParameterLevelDto level) {
        level.setId(this.id);
        level.setCode(this.code);
        level.setLabel(this.label);
        level.setType(this.type);
        level.setForeignKey(this.foreignKey);
    }

    protected boolean diff(String s1, String s2) {
        return ObjectUtils.notEqual(s1, s2);
    }

    /**
     * @return true if the parameter is of string type
     */
    public boolean isStringLenghtValidation() {
        // The match ignores case, and a null type gives false.
        return "string".equalsIgnoreCase(this.type);
    }

    /**
     * @return code of parent parameter for foreign ParameterDto based on foreign Key
     */
    public String getFKParameter() {
        String[] paramLevel = splitFK(foreignKey);
        return paramLevel[0];
    }

    /**
     * @param fk foreignKey
     * @return array of 2 elements subsequently parent parameter and parent parameterLevel
     */
    public static String[] splitFK(String fk) {
        // A blank key gives two empty strings, so both index 0 and index 1 can be read. A
        // non-blank key is expected as "parameter:level"; without a colon the array has one
        // element.
        if (StringUtils.isBlank(fk)) {
            return new String[]{"", ""};
        }
        return fk.split(":");
    }

    /**
     * @return code of parent parameter level for foreign ParameterDto based on foreign Key
     */
    public String getFKLevel() {
        String[] paramLevel = splitFK(foreignKey);
        return paramLevel[1];
    }
}
