/*
 * Turns a Java type into the short name used in suggestion text. Arrays recurse on the component
 * type and end in [], or in ... for a last parameter. int, long, float and double become number,
 * and other primitives keep their name. String, Object and ParamContext types become str, obj and
 * ctx, and anything else its simple name.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester.inspector;

import org.tordetra.engine.core.context.ParamContext;

public abstract class TypeDescriptor {

    public static String describe(Class<?> type) {
        return describe(type, false);
    }

    public static String describe(Class<?> type, boolean last) {
        if (type.isArray()) {
            String suffix = last ? "..." : "[]";
            return describe(type.getComponentType(), last) + suffix;
        }
        if (type.isPrimitive()) {
            // 'short' i 'byte' nalezy podac - jak je rozroznic?
            if (type == float.class || type == double.class ||
                type == int.class || type == long.class) {
                return "number";
            }
            return type.getName();
        }
        if (type == String.class) {
            return "str";
        }
        if (type == Object.class) {
            return "obj";
        }
        if (ParamContext.class.isAssignableFrom(type)) {
            return "ctx";
        }
        return type.getSimpleName();
    }
}
