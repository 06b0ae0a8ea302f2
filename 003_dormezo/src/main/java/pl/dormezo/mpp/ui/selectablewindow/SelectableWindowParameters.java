/*
 * Holds the settings for a selectable window: item supplier, column count, selectable area height,
 * caption, no-data text, choose strategy and null item. Instances come only from create(), and
 * each with-method sets one field and returns the same object so calls can be chained. Nothing is
 * validated, and fields that are never set stay null apart from the two numeric defaults.
 */
package pl.dormezo.mpp.ui.selectablewindow;

public class SelectableWindowParameters<T> {

    private SelectableWindowSupplier<T> supplier;

    /**
     * Used when withColumns is never called.
     */
    private int columns = 5;

    /**
     * Default height of the selectable area, in pixels, used when withSelectableAreaHeightInPixels
     * is never called.
     */
    private float selectableAreaHeightInPixels = 300;

    private String caption;

    private String noDataText;

    private ChooseStrategy chooseStrategy;

    private T nullItem;

    private SelectableWindowParameters() {
    }

    public static <T> SelectableWindowParameters<T> create() {
        return new SelectableWindowParameters<>();
    }

    public SelectableWindowParameters<T> withSupplier(SelectableWindowSupplier<T> supplier) {
        this.supplier = supplier;
        return this;
    }

    public SelectableWindowSupplier<T> getSupplier() {
        return supplier;
    }

    public SelectableWindowParameters<T> withColumns(int columns) {
        this.columns = columns;
        return this;
    }

    /**
     * Stores the item read back through getNullItem; passing null leaves the field null.
     */
    public SelectableWindowParameters<T> withNullSelection(T nullItem) {
        this.nullItem = nullItem;
        return this;
    }

    public int getColumns() {
        return columns;
    }

    public SelectableWindowParameters<T> withSelectableAreaHeightInPixels(float selectableAreaHeightInPixels) {
        this.selectableAreaHeightInPixels = selectableAreaHeightInPixels;
        return this;
    }

    public float getSelectableAreaHeightInPixels() {
        return selectableAreaHeightInPixels;
    }

    public SelectableWindowParameters<T> withCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getCaption() {
        return caption;
    }

    public SelectableWindowParameters<T> withNoDataText(String noDataText) {
        this.noDataText = noDataText;
        return this;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public SelectableWindowParameters<T> withChooseStrategy(ChooseStrategy chooseStrategy) {
        this.chooseStrategy = chooseStrategy;
        return this;
    }

    public ChooseStrategy getChooseStrategy() {
        return chooseStrategy;
    }

    public T getNullItem() {
        return nullItem;
    }

}
