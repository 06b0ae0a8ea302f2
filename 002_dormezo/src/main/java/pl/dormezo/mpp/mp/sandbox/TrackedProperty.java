/*
 * Pairs a SandboxProperty with an evaluation status, a use count and a validation result. The
 * chained constructors default the status to OK and the count to 0. markInvalid and markMissing
 * overwrite the status, and incrementUseCount adds one for each use.
 */
package pl.dormezo.mpp.mp.sandbox;

import pl.dormezo.mpp.mp.sandbox.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.sandbox.validation.PropertyValidationResult;

public class TrackedProperty {

	private SandboxProperty property;
	private PropertyEvaluationStatus status;
	/**
	 * Created fresh for each instance and never replaced within this class.
	 */
	private PropertyValidationResult validation = new PropertyValidationResult();
    private int useCount;

    public TrackedProperty(SandboxProperty property, PropertyEvaluationStatus status, int useCount) {
		this.property = property;
		this.status = status;
        this.useCount = useCount;
	}

    public TrackedProperty(SandboxProperty property, PropertyEvaluationStatus status) {
		this(property, status, 0);
	}

	public TrackedProperty(SandboxProperty property) {
		this(property, PropertyEvaluationStatus.OK);
	}

	public SandboxProperty getProperty() {
		return property;
	}

	public PropertyEvaluationStatus getStatus() {
		return status;
	}
	
    public int getUseCount() {
        return useCount;
    }

    public void incrementUseCount() {
        this.useCount++;
    }
    
	public void markInvalid() {
		status = PropertyEvaluationStatus.INVALID;
	}
	
	public void markMissing() {
		status = PropertyEvaluationStatus.MISSING;
	}

	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder("TrackedProperty[");
        sb.append("property=").append(property);
        sb.append(", status=").append(status);
        sb.append(", useCount=").append(useCount); 
        
        // Errors are appended only when validation reports an error, so the text for a clean
        // property ends after useCount.
        if (validation.hasError()) {
            sb.append(", errors=").append(validation.getErrors());
        }
        
        return sb.append(']').toString();
	}

}
