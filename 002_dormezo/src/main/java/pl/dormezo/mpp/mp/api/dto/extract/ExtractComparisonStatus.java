package pl.dormezo.mpp.mp.api.dto.extract;

import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.utils.Messages;

/**
 * Reprezentuje wynik porownania elementu z tym co znajduje sie w systemie.
 */
@ToString
public class ExtractComparisonStatus {
	/**
	 * Property names of this DTO, for code that addresses its fields by name.
	 */
	public static final String CODE_PROPERTY = "elementCode";
	public static final String STATUS_PROPERTY = "statusMsg";

    @Getter
    private final String elementCode;
    @Getter
    private final ComparisonStatus status;

    /**
     * Both values are stored as given; null is not rejected.
     */
    public ExtractComparisonStatus(String elementCode, ComparisonStatus status) {
        this.elementCode = elementCode;
        this.status = status;
    }

    /**
     * The status as the user reads it.
     */
    public String getStatusMsg() {
        return Messages.enumMessage(status);
    }
}
