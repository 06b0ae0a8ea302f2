/*
 * Unit-tests the level and category bookkeeping of ParameterDto. Levels form one ordered list with
 * inputs before outputs. The switch methods take a target position over that list after the moved
 * level is taken out, and the level's kind changes to match where it lands. Adding or removing
 * categories also maintains the read and write access-control lists derived from categories marked
 * for access control.
 */
package pl.dormezo.mpp.mp.api.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

public class ParameterDtoTest {

    @Test
    public void levelsMoveAndChangeKindAtPositionsCountedInputsFirst() {
        ParameterDto parameter = new ParameterDto(1, "p", 0);
        InputLevelDto a = input(10, "a");
        InputLevelDto b = input(11, "b");
        OutputLevelDto c = output(12, "c");
        OutputLevelDto d = output(13, "d");
        parameter.addInputLevel(a);
        parameter.addInputLevel(b);
        parameter.addOutputLevel(c);
        parameter.addOutputLevel(d);

        // a dropped at position 2 of [b, c, d] becomes the output between c and d
        OutputLevelDto movedA = parameter.switchToOutputLevel(a, 2);
        assertEquals("[b, c, a, d]", codes(parameter));
        // The new output level keeps the id of the input level it replaces.
        assertEquals(10, movedA.getId());
        // getLevelNo counts from 1, so a, third in [b, c, a, d], is 3; an unknown code gives null,
        // as checked after the delete.
        assertEquals(Integer.valueOf(3), parameter.getLevelNo("a"));

        // Taking d out of [b, c, a, d] leaves [b, c, a], and inserting it at 1 gives [b, d, c, a].
        parameter.switchLevelPosition(d, 1);
        assertEquals("[b, d, c, a]", codes(parameter));

        // c is taken out, leaving [b, d, a], and reinserted at 0 as an input; the lookup by id 12
        // then returns that new input object itself.
        InputLevelDto movedC = parameter.switchToInputLevel(c, 0);
        assertEquals("[c, b, d, a]", codes(parameter));
        assertSame(movedC, parameter.findLevelById(12, true));

        // Deleting by id 11 removes b and leaves no gap in the order.
        parameter.deleteLevelBasedOnId(11, 0);
        assertEquals("[c, d, a]", codes(parameter));
        assertNull(parameter.getLevelNo("b"));
    }

    @Test
    public void accessControlCategoryRightsLeaveWithTheCategory() {
        ParameterDto parameter = new ParameterDto(1, "p", 0);
        CategoryDto vip = new CategoryDto();
        vip.setName("Vip");
        vip.setAccessControl(true);
        parameter.addCategory(vip);
        // the rights of a category are named after its upper-cased name (PAR_R_CAT_VIP)
        assertEquals("[PAR_R_CAT_VIP]", parameter.getReadAccessControlCategories().toString());
        // Removing the category takes away both its read and its write rights.
        parameter.removeCategory(vip);
        assertTrue(parameter.getReadAccessControlCategories().isEmpty());
        assertTrue(parameter.getWriteAccessControlCategories().isEmpty());
    }

    private static String codes(ParameterDto parameter) {
        List<String> codes = new ArrayList<>();
        for (ParameterLevelDto level : parameter.getAllLevels()) {
            codes.add(level.getCode());
        }
        return codes.toString();
    }

    private static InputLevelDto input(int id, String code) {
        return new InputLevelDto.Builder(id, code, code, "string", null).build();
    }

    private static OutputLevelDto output(int id, String code) {
        return new OutputLevelDto.Builder(id, code, code, "string", null).build();
    }
}
