/*
 * Wraps a formal argument for display in the grid, giving it an int id from a counter shared by
 * the class and forwarding reads and writes of name, data type and class name to the wrapped
 * argument. The grid uses the id to key its binders and editor caches, while equality and hash
 * code depend only on the wrapped argument.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import java.io.Serializable;
import java.util.Objects;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

class ArgumentGridDto implements Serializable {

    /**
     * Shared by all instances and incremented before each construction, so ids keep rising across
     * grids: the third wrapper created gets id 3.
     */
    private static int counter = 0;
    private final int id;
    private transient final FunctionFormalArgumentDto argumentDto;

    ArgumentGridDto(FunctionFormalArgumentDto argumentDto) {
        this.id = ++counter;
        this.argumentDto = argumentDto;
    }

    int getId() {
        return id;
    }

    FunctionFormalArgumentDto getArgumentDto() {
        return argumentDto;
    }

    FunctionArgumentDataType getDataType() {
        return argumentDto.getDataType();
    }

    void setDataType(FunctionArgumentDataType dataType) {
        argumentDto.setDataType(dataType);
    }

    String getSpecifiedClassCanonicalName() {
        return argumentDto.getSpecifiedClassCanonicalName();
    }

    void setSpecifiedClassCanonicalName(String specifiedClassCanonicalName) {
        argumentDto.setSpecifiedClassCanonicalName(specifiedClassCanonicalName);
    }

    public String getName() {
        return argumentDto.getName();
    }

    public void setName(String name) {
        argumentDto.setName(name);
    }

    /**
     * Wrappers of equal arguments are equal even when their ids differ, which lets the grid remove
     * a row from its list by argument.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArgumentGridDto that = (ArgumentGridDto) o;
        return Objects.equals(argumentDto, that.argumentDto);
    }

    @Override
    public int hashCode() {
        return argumentDto.hashCode();
    }
}
