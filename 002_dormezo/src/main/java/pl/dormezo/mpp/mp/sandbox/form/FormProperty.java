/*
 * Mutable Serializable bean that a form fills through setters; every field starts null. toString
 * shows only name and type, leaving out the description and suggestions.
 */
package pl.dormezo.mpp.mp.sandbox.form;

import java.io.Serializable;
import java.util.Collection;

/**
 * What a form needs to edit one context property: its path, engine type name, the description to
 * show and the values to suggest (null or empty when there are none).
 */
public class FormProperty implements Serializable {

    /**
     * A fixed serialVersionUID means serialized forms are matched by this value rather than a
     * computed one.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String description;
    private Collection<String> suggestedValues;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Collection<String> getSuggestedValues() {
        return suggestedValues;
    }

    /**
     * Stores the collection passed, not a copy, so later changes to it show through the getter.
     */
    public void setSuggestedValues(Collection<String> suggestedValues) {
        this.suggestedValues = suggestedValues;
    }

    @Override
    public String toString() {
        return "FormProperty[" + name + ":" + type + "]";
    }
}
