/*
 * Mutable bean with Lombok-generated accessors; external and array are false unless set.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.Data;

/**
 * An output level of a snapshot parameter.
 */
@Data
public class ParameterOutputLevelModel {
    private String code;
    private String label;
    private String type;
    private boolean external;
    private boolean array;
}
