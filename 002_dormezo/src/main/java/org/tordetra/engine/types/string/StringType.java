/*
 * Maps text and objects to StringHolder for the "string" type; decode and encode keep the text
 * exactly, without trimming, and null stays null.
 */
package org.tordetra.engine.types.string;

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

/**
 * The string type: any text is a value, kept as given.
 */
public class StringType implements Type<StringHolder> {

    @Override
    public String getName() {
        return "string";
    }

    @Override
    public StringHolder decode(String text) {
        return new StringHolder(text);
    }

    @Override
    public String encode(StringHolder holder) {
        return holder.getValue();
    }

    /**
     * Any object converts to its text form: a holder to {@link ValueHolder#getString()}, anything
     * else to its toString.
     */
    @Override
    public StringHolder convert(Object obj) {
        if (obj == null) {
            return new StringHolder(null);
        }
        if (obj instanceof StringHolder) {
            return (StringHolder) obj;
        }
        if (obj instanceof ValueHolder) {
            // The holder's getString decides the text, so a NumberHolder of 1.5E+3 gives "1500"
            // rather than the BigDecimal toString form.
            return new StringHolder(((ValueHolder) obj).getString());
        }
        // Any other object, a Date included, uses its own toString.
        return new StringHolder(obj.toString());
    }

    @Override
    public StringHolder[] newArray(int size) {
        return new StringHolder[size];
    }
}
