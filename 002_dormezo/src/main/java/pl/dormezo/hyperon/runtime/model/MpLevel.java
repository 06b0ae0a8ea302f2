/*
 * Mutable bean describing one parameter level on top of the engine's Level, with Lombok-generated
 * accessors; it only stores values that other engine code reads.
 */
package pl.dormezo.hyperon.runtime.model;

import org.tordetra.engine.core.parameter.Level;
import org.tordetra.engine.core.parameter.MatchMode;

import lombok.Getter;
import lombok.Setter;

/**
 * A parameter level as loaded from the parameter definition: an input level, matched against a
 * context value by its matcher, or an output level.
 */
@Getter
@Setter
public class MpLevel extends Level {

    private String name;
    private String type;
    /** Context path or function that supplies the input value. */
    private String levelCreator;
    private String matcher;
    private boolean reverseMatcher;
    private MatchMode matchMode;
    private boolean array;

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
