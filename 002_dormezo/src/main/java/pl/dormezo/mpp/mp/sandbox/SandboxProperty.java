/*
 * Immutable holder whose untyped value is read by its engine type name. toString renders it as
 * SandboxProperty[name:type=value].
 */
package pl.dormezo.mpp.mp.sandbox;

/**
 * One value of the property dictionary: the property path, its engine type name and the value.
 */
public class SandboxProperty {

    private final String name;
    private final String type;
    private final Object value;

    public SandboxProperty(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SandboxProperty[" + name + ":" + type + "=" + value + "]";
    }
}
