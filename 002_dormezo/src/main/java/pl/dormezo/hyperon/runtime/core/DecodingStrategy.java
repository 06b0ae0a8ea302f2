package pl.dormezo.hyperon.runtime.core;

import java.util.regex.Pattern;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.parameter.Level;
import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Turns the text of an output cell into its value: a holder of the level's type, or for an array
 * level a holder array of the elements separated by the parameter's array separator. A cascade
 * cell ("$p ...", "$f ...") is evaluated through the engine it is given, for the same context.
 */
public class DecodingStrategy {

    private final CascadeEvaluator cascades = new CascadeEvaluator();

    private volatile HyperonEngine engine;

    /**
     * Sets the engine cascades are evaluated through.
     */
    public void setEngine(HyperonEngine engine) {
        this.engine = engine;
    }

    HyperonEngine getEngine() {
        return engine;
    }

    /**
     * @return a ValueHolder, or a ValueHolder[] for an array level
     */
    public Object decode(Level level, String text, char arraySeparator, ParamContext ctx) {
        Type<? extends ValueHolder> type = LevelTypes.of(level.getType());
        if (!level.isArray()) {
            return decodeValue(type, level, text, ctx);
        }
        if (text == null || text.trim().isEmpty()) {
            return type.newArray(0);
        }
        String[] items = text.split(Pattern.quote(String.valueOf(arraySeparator)), -1);
        ValueHolder[] holders = type.newArray(items.length);
        for (int i = 0; i < items.length; i++) {
            holders[i] = decodeValue(type, level, items[i].trim(), ctx);
        }
        return holders;
    }

    private ValueHolder decodeValue(Type<? extends ValueHolder> type, Level level, String text, ParamContext ctx) {
        try {
            if (CascadeEvaluator.isCascade(text)) {
                if (engine == null) {
                    throw new HyperonIllegalStateException("no engine to evaluate cascade: " + text);
                }
                return type.convert(cascades.evaluate(engine, text, ctx));
            }
            return type.decode(text);
        } catch (IllegalArgumentException e) {
            throw new HyperonRuntimeException("cell [" + text + "] of level " + level.getName()
                    + " does not read as " + level.getType(), e);
        }
    }
}
