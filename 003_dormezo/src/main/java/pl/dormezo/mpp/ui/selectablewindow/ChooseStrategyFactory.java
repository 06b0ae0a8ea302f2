/*
 * Creates single- or multiple-selection strategies; the private constructor leaves only these
 * static methods.
 */
package pl.dormezo.mpp.ui.selectablewindow;

public class ChooseStrategyFactory {

    private ChooseStrategyFactory() {
    }

    public static ChooseStrategy newSingleSelection() {
        return new ChooseStrategy.SingleSelectionStrategy();
    }

    public static ChooseStrategy newMultipleSelection() {
        return new ChooseStrategy.MultipleSelectionStrategy();
    }
}
