/*
 * Wraps an ArgumentGrid in an accordion section with an add button and keeps the caller's list of
 * formal arguments in step with the grid. Adding creates an OBJECT argument named arg_N from a
 * running counter, appends it to the list and passes it to the grid, and the grid reports removals
 * back through removeArgument. Validation is delegated to the grid.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class FunctionArgumentsComponent extends CustomComponent {

    private static final long serialVersionUID = 466775094692280843L;

    private static final Logger log = LoggerFactory.getLogger(FunctionArgumentsComponent.class);

    private static final String DEFAULT_ARGUMENT_NAME = "arg_%d";
    private transient List<FunctionFormalArgumentDto> internalState;
    private ArgumentGrid grid;
    private Button addButton;
    private boolean readOnly;
    /**
     * Number for the next generated argument name; it starts at 1 and goes back to 1 in
     * removeArgument.
     */
    private int counter;

    public FunctionArgumentsComponent(List<FunctionFormalArgumentDto> internalState, boolean readOnly) {
        this.internalState = internalState;
        this.readOnly = readOnly;
        this.grid = new ArgumentGrid(this,
                internalState.stream().map(ArgumentGridDto::new).collect(Collectors.toList()),
                readOnly);
        this.counter = 1;
        AccordionSection section = new AccordionSection(grid, Messages.message("parametrization.functions.rhino.arguments"), true);
        section.addSectionButton(addButton());
        setCompositionRoot(section);
    }

    public boolean isValid() {
        return grid.isValid();
    }

    private Button addButton() {
        addButton = RedesignedComponentsFactory.mppButton(Messages.message("parametrization.functions.rhino.arguments.add"));
        addButton.setIcon(VaadinIcons.PLUS);
        addButton.setDescription(Messages.message("parametrization.functions.rhino.arguments.add"));
        addButton.addClickListener((Button.ClickListener & Serializable) event -> {
            log.debug("creating new argument");
            FunctionFormalArgumentDto f = createArgumentDto();
            internalState.add(f);
            grid.addArgument(f);
        });
        // The button is built in read-only mode too, but stays disabled there.
        addButton.setEnabled(!readOnly);
        return addButton;
    }

    private FunctionFormalArgumentDto createArgumentDto() {
        // With counter 1 this produces an OBJECT argument named arg_1 and leaves counter at 2.
        return new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, String.format(DEFAULT_ARGUMENT_NAME, counter++));
    }

    void removeArgument(FunctionFormalArgumentDto argumentDto) {
        log.debug("removing argument:{}", argumentDto);
        internalState.remove(argumentDto);
        // When exactly one argument remains after a removal, numbering restarts: removing one of
        // two arguments makes the next added argument arg_1.
        if(resetCounter()) {
            counter = 1;
            log.debug("resetting counter");
        }
    }

    private boolean resetCounter() {
        return internalState.size() == 1;
    }
}
