/*
 * Mutable bean with Lombok-generated accessors and equality over all nine fields; reverseMatcher
 * and union are false unless set.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.Data;

/**
 * An input level of a snapshot parameter: how its value is taken from the context and matched.
 */
@Data
public class ParameterInputLevelModel {
    private String code;
    private String label;
    private String type;
    private String levelCreator;
    private String property;
    private String source;
    private String matcher;
    private boolean reverseMatcher;
    private boolean union;
}
