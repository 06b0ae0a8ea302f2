/*
 * Holds one typed message with an optional millisecond timestamp; format puts the timestamp in
 * brackets, as yyyy-MM-dd HH:mm:ss.SSS, before the text, while toString leaves the timestamp out.
 */
package pl.dormezo.mpp.mp.sandbox.evaluation;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.tordetra.engine.types.date.SimpleDateFormatPool;

@Getter
@ToString(exclude = "timestamp")
@AllArgsConstructor
@RequiredArgsConstructor
public class EvaluationMessage {
    private final EvaluationMessageType type;
    private final String message;

    /**
     * The two-argument constructor leaves this at zero, so format then shows the instant of epoch
     * millisecond zero.
     */
    private long timestamp;

    public String format() {
        return "[" + SimpleDateFormatPool.get("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timestamp)) + "] " + message;
    }
}
