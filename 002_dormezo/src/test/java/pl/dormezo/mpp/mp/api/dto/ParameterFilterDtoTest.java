/*
 * Checks how ParameterFilterDto reads its view from the JSON filter text. The type field selects
 * PARAMETER or FUNCTION, a filled single field means one element, and text that is not JSON gives
 * no type and no view.
 */
package pl.dormezo.mpp.mp.api.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParameterFilterDtoTest {

    @Test
    public void theViewOfAFilterIsReadFromItsJsonType() {
        ParameterFilterDto one = new ParameterFilterDto();
        one.setFilter("{\"singleParameter\":{\"parameterName\":\"rate\"},\"manyParameters\":null,\"type\":\"PARAMETER\"}");
        assertEquals(ParameterFilterDto.FilterType.PARAMETER, one.getType());
        assertTrue(one.isOneParameter());
        assertFalse(one.isOneFunction());

        ParameterFilterDto many = new ParameterFilterDto();
        // singleFunctionCode is null and manyFunctions is set, so this is a many-functions filter
        // rather than a single one.
        many.setFilter("{\"singleFunctionCode\":null,\"manyFunctions\":{},\"type\":\"FUNCTION\"}");
        assertFalse(many.isOneFunction());
        assertTrue(ParameterFilterDto.isFunctions(many.getFilter()));
        assertFalse(ParameterFilterDto.isParameters(many.getFilter()));

        ParameterFilterDto broken = new ParameterFilterDto();
        broken.setFilter("not json");
        assertNull(broken.getType());
        assertFalse(broken.isDomain());
    }
}
