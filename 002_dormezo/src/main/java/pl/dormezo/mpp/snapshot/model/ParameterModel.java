/*
 * Mutable bean with Lombok-generated accessors, equality and toString; its booleans are false
 * unless set.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Definition of a parameter as a snapshot holds it, in the TOML file {@code <code>.def}: its
 * properties, categories by name, external source (absent for a parameter with its own matrix) and
 * levels in order. The matrix is in the {@code .mat} file beside it.
 */
@Data
public class ParameterModel {
    private String code;
    private String label;
    private String description;
    private boolean nullable;
    private boolean cacheable;
    private boolean distinct;
    private String sort;
    private boolean slave;
    private String masterName;
    /**
     * The three lists start empty rather than null, so a definition without categories or levels
     * still gives lists to iterate; a setter can still replace one with null.
     */
    private List<String> categories = new ArrayList<>();
    private ExternalSourceModel externalSource;
    private List<ParameterInputLevelModel> inputLevel = new ArrayList<>();
    private List<ParameterOutputLevelModel> outputLevel = new ArrayList<>();
}
