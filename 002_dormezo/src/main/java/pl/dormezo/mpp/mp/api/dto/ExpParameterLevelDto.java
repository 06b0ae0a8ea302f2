/*
 * Holds a level's code, label, type and optional foreign key, with plain accessors. Being
 * abstract, it is used only through subclasses. Jackson writes the properties through the getters.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Common part of the levels in the export form of a parameter.
 */
public abstract class ExpParameterLevelDto {

    private String code;

    private String label;

    private String type;

    /**
     * Written only when set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String foreignKey;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }
}
