/*
 * Argument record of a function file. The no-arguments constructor leaves every field null, and
 * only getters are generated, so after construction the fields change only by reflection.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;

/**
 * A formal argument of a snapshot function, as written in the TOML comment of the function file:
 * name, data type, and the class name of a SPECIFIED_CLASS argument.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class FunctionArgumentModel {
    private String name;
    private FunctionArgumentDataType type;
    private String className;
}
