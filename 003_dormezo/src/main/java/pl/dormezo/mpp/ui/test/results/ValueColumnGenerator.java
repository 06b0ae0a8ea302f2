/*
 * Supplies the component for one column's cell in a grid of ResultGridDto rows. apply reads the
 * column's value and builds the cell through generateCell, with the column id as the popup title,
 * then stretches it to full width. generateCell converts the value to text with ResultUtil. Text
 * over 30 characters goes to a UIToolKit popup cell together with that limit, and shorter text
 * goes into a monospace label. The tooltip names the value's type.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.data.ValueProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.v7.ui.Label;

import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.mpp.ui.UIToolKit;

class ValueColumnGenerator implements ValueProvider<ResultGridDto, AbstractComponent> {

    private static final int MAX_CHARS_IN_COLUMN = 30;

    private String columnId;

    ValueColumnGenerator(String columnId) {
        this.columnId = columnId;
    }

    @Override
    public AbstractComponent apply(ResultGridDto resultGridDto) {
        Object value = resultGridDto.get(columnId);
        AbstractComponent ret = generateCell(value, columnId);
        ret.setWidth(100, Sizeable.Unit.PERCENTAGE);
        return ret;
    }

    public AbstractComponent generateCell(Object value, String popupTitle) {
        final AbstractComponent cell;
        String stringValue = valueToString(value);
        // A 31-character string gets a popup cell, while one of exactly 30 characters stays a
        // plain label.
        if (stringValue.length() > MAX_CHARS_IN_COLUMN) {
            cell = UIToolKit.createCellWithPopup(stringValue, popupTitle, MAX_CHARS_IN_COLUMN);
        } else {
            Label valueLabel = new Label(stringValue);
            valueLabel.setStyleName("font-monospace");
            cell = valueLabel;
        }
        // A null value is handled here because getTooltipClass calls getClass() on its argument.
        String toolTip = (value == null) ? "null" : getTooltipClass(value);
        cell.setDescription(toolTip);
        return cell;
    }

    /**
     * A ValueHolder shows its simple class name, and a ValueHolder array shows its element's
     * simple name plus "[]". Any other value shows the fully qualified name, e.g.
     * java.lang.String.
     */
    private String getTooltipClass(Object v) {
        if (v instanceof ValueHolder) {
            return v.getClass().getSimpleName();
        }
        if (v instanceof ValueHolder[]) {
            Class<?> componentType = v.getClass().getComponentType();
            return componentType.getSimpleName() + "[]";
        }

        return v.getClass().getName();
    }

    private String valueToString(Object value) {
        return ResultUtil.valueToString(value);
    }

}
