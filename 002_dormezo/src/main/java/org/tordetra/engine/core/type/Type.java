package org.tordetra.engine.core.type;

/**
 * A value type of the engine (string, integer, number, boolean, date): it decodes level and cell
 * text into its holder, encodes a holder back to text, and converts plain Java objects.
 *
 * @param <H> the holder of this type
 */
public interface Type<H extends ValueHolder> {

    /**
     * Name of the type as written in a level definition, e.g. "integer".
     */
    String getName();

    /**
     * Decodes text into a holder. Null text gives a holder of null, and so does blank text for
     * every type but string. Text that does not form a value of this type throws
     * {@link IllegalArgumentException}.
     */
    H decode(String text);

    /**
     * Text form of the holder that {@link #decode(String)} reads back; null for a null value.
     */
    String encode(H holder);

    /**
     * Converts a Java object (a value of this type, another holder, a number, a text ...) into a
     * holder of this type. An object that cannot be converted throws
     * {@link IllegalArgumentException}.
     */
    H convert(Object obj);

    /**
     * A new array of this type's holder class, e.g. {@code NumberHolder[size]}.
     */
    H[] newArray(int size);
}
