package pl.dormezo.mpp.mp.api.dto.extract;

/**
 * Outcome of comparing one extracted record against what is already stored.
 */
public enum ComparisonStatus {
	EQUAL,// rekordy sa sobie rowne
	EQUAL_DIFF_REGION,// rekordy sa sobie rowne ale sa z innych wersji regionow (dla funkcji i parametrow)
	DIFF,// rekordy sie roznia
	NOT_IN_LIST,// rekordu nie ma w wyniku
	ONLY_IN_LIST;
}
