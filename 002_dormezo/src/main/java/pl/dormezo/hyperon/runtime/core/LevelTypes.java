/*
 * Maps a level's type name to the engine type that converts input values and decodes cells; the
 * parameter matcher calls it for each level it reads.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.Locale;

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.HyperonConstantsUtil;

/**
 * The engine type a level names: "string" (also when no type is given), "integer", "number",
 * "date" or "boolean", in any case.
 */
final class LevelTypes {

    private LevelTypes() {
    }

    static Type<? extends ValueHolder> of(String typeName) {
        // A null, empty or all-blank name falls back to the string type, so untyped levels compare
        // as text.
        if (typeName == null || typeName.trim().isEmpty()) {
            return HyperonContext.getStringType();
        }
        // Trimming and lowercasing with the root locale make " Integer " and "INTEGER" choose the
        // same case; any name outside the five throws.
        switch (typeName.trim().toLowerCase(Locale.ROOT)) {
            case HyperonConstantsUtil.TYPE_STRING:
                return HyperonContext.getStringType();
            case HyperonConstantsUtil.TYPE_INTEGER:
                return HyperonContext.getIntegerType();
            case HyperonConstantsUtil.TYPE_NUMBER:
                return HyperonContext.getNumberType();
            case HyperonConstantsUtil.TYPE_DATE:
                return HyperonContext.getDateType();
            case HyperonConstantsUtil.TYPE_BOOLEAN:
                return HyperonContext.getBooleanType();
            default:
                throw new HyperonRuntimeException("unknown level type: " + typeName);
        }
    }
}
