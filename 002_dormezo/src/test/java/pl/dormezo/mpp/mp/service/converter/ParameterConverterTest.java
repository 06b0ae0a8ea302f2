/*
 * Converts a parameter with one input level and one output level to its dto and back. It does the
 * same for a category, checking that the fields each screen edits survive the round trip.
 */
package pl.dormezo.mpp.mp.service.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.domain.mp.InputLevel;
import pl.dormezo.mpp.domain.mp.OutputLevel;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.mapper.CategoryMapperImpl;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

public class ParameterConverterTest {

    @Test
    public void parameterSurvivesARoundTripThroughItsDto() {
        Parameter parameter = new Parameter();
        parameter.setName("rate");
        parameter.setLabel("Rate");
        parameter.setNullable(true);
        InputLevel age = new InputLevel();
        age.setCode("age");
        age.setProperty("client.age");
        OutputLevel value = new OutputLevel();
        value.setCode("value");
        value.setExternal(true);
        parameter.addInputLevel(age);
        parameter.addOutputLevel(value);

        ParameterConverter converter = new ParameterConverter();
        ParameterDto dto = converter.toDto(parameter);

        assertEquals("rate", dto.getCode());
        // The nullable parameter comes out with no match required.
        assertFalse(dto.isMatchRequired());
        // Levels are numbered across inputs and then outputs: the single input "age" is 1, so the
        // output "value" is 2.
        assertEquals(Integer.valueOf(2), dto.getLevelNo("value"));
        assertTrue(dto.hasExternalStorage());
        assertTrue(dto.isExternalLevel(1));

        Parameter back = converter.toModel(dto);
        assertEquals("rate", back.getName());
        assertTrue(back.isNullable());
        assertEquals("client.age", back.getInputParameterLevels().get(0).getProperty());
        // On the way back, the output level's order number counts within the outputs only, so it
        // is 1, not 2.
        assertEquals(1, back.getOutputParameterLevels().get(0).getOrderNo());
        assertTrue(back.getOutputParameterLevels().get(0).isExternal());
    }

    @Test
    public void categoryKeepsItsEditableFieldsThroughItsDto() {
        Category category = new Category(5);
        category.setName("SECRET");
        category.setAccessControl(true);
        category.setActive(true);

        CategoryDto dto = new CategoryMapperImpl().toDto(category);
        ParameterDto parameter = new ParameterDto();
        parameter.addCategory(dto);
        // The read code is PAR_R_CAT_ followed by the category name, so "SECRET" gives
        // PAR_R_CAT_SECRET.
        assertEquals("[PAR_R_CAT_SECRET]", parameter.getReadAccessControlCategories().toString());

        // The dto came from the generated mapper but goes back through CategoryConverter, so the
        // two must agree on the id, the name and both flags.
        Category back = new CategoryConverter().toSimpleModel(dto);
        assertEquals(5, back.getId());
        assertEquals("SECRET", back.getName());
        assertTrue(back.isAccessControl());
        assertTrue(back.isActive());
    }
}
