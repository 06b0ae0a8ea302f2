/*
 * Outcome of domain validation: whether it passed, how many items were counted and the critical
 * error messages found.
 */
package pl.dormezo.mpp.imports.domain;

import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.imports.XMLValidationMessage;

@Getter
@EqualsAndHashCode
@ToString
public class DomainValidationResult {
	private boolean valid;
	private int totalElementsCount;
	private Set<XMLValidationMessage> validationErrorMessages;

	/**
	 * Shortcut for a passing result, with an empty, immutable set of messages.
	 */
	DomainValidationResult(int totalElementsCount) {
		this(true, totalElementsCount, Collections.emptySet());
	}

	public DomainValidationResult(boolean valid, int totalElementsCount, Set<XMLValidationMessage> validationErrorMessages) {
		this.valid = valid;
		this.totalElementsCount = totalElementsCount;
		this.validationErrorMessages = validationErrorMessages;
	}
}
