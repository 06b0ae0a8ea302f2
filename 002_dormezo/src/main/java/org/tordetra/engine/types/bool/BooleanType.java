/*
 * Boolean type. decode maps the accepted words to a holder, encode writes the holder's text, and
 * convert sends strings, other holders and numbers through decode.
 */
package org.tordetra.engine.types.bool;

import java.util.Locale;

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

/**
 * The boolean type. Text is read case-insensitively: "true", "t", "yes", "y" and "1" are true;
 * "false", "f", "no", "n" and "0" are false; anything else is refused.
 */
public class BooleanType implements Type<BooleanHolder> {

    @Override
    public String getName() {
        return "boolean";
    }

    @Override
    public BooleanHolder decode(String text) {
        // Blank text such as "  " gives a null holder rather than an error.
        if (text == null || text.trim().isEmpty()) {
            return new BooleanHolder(null);
        }
        // The text is trimmed and lower-cased with Locale.ROOT, so " YES " reads as true whatever
        // the default locale.
        switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "t":
            case "yes":
            case "y":
            case "1":
                return new BooleanHolder(Boolean.TRUE);
            case "false":
            case "f":
            case "no":
            case "n":
            case "0":
                return new BooleanHolder(Boolean.FALSE);
            default:
                throw new IllegalArgumentException("not a boolean: " + text);
        }
    }

    @Override
    public String encode(BooleanHolder holder) {
        return holder.getString();
    }

    @Override
    public BooleanHolder convert(Object obj) {
        if (obj == null) {
            return new BooleanHolder(null);
        }
        if (obj instanceof BooleanHolder) {
            // A boolean holder is returned as it is, without copying.
            return (BooleanHolder) obj;
        }
        if (obj instanceof Boolean) {
            return new BooleanHolder((Boolean) obj);
        }
        if (obj instanceof String) {
            return decode((String) obj);
        }
        if (obj instanceof ValueHolder) {
            // Other holders go through their text, so a holder whose text is "1" reads as true,
            // but one whose text is "2" throws.
            return decode(((ValueHolder) obj).getString());
        }
        if (obj instanceof Number) {
            // Numbers go through toString, so only the texts "1" and "0" are accepted: a Double of
            // 1.0 gives "1.0" and throws.
            return decode(obj.toString());
        }
        throw new IllegalArgumentException("cannot convert " + obj.getClass().getName() + " to boolean: " + obj);
    }

    @Override
    public BooleanHolder[] newArray(int size) {
        return new BooleanHolder[size];
    }
}
