package pl.dormezo.mpp.mp.test;

/**
 * Identifies a tested element by its kind and code.
 */
public record TestElementUid(TestElementType type, String code) {
}
