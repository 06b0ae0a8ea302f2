/*
 * Mutable bean with Lombok-generated accessors, equality and toString; categories has no initial
 * value, so it stays null until set, unlike the lists of the parameter model.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.List;

import lombok.Data;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

/**
 * A function as a snapshot holds it: its code, its implementation (type, body and formal arguments)
 * and its categories by name. The file of a function is its body after a comment with the
 * arguments and categories.
 */
@Data
public class FunctionModel {
    private String code;
    private FunctionImplDto implementation;
    private List<String> categories;
}
