/*
 * Builds a Vaadin panel for viewing and editing one function: a left column with a type selector,
 * an optional name field, a read-only region, categories, formal arguments and a tester console,
 * and a right column holding the Ace code editor. The constructor stores the presenter and flags,
 * then `init` puts the function into a `Binder` before any component is built, because component
 * setup reads the bound bean. The chosen type decides the editor mode and whether a Rhino or
 * Groovy implementation is attached, and the editor binding writes the body straight into that
 * implementation. Subclasses supply the buttons and the category listener, and may add a name
 * field or react to type changes.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.SerializableFunction;
import com.vaadin.server.Setter;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceTheme;
import org.vaadin.aceeditor.SuggestionExtension;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.ValueChangeListener;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.mp.function.arguments.FunctionArgumentsComponent;
import pl.dormezo.mpp.ui.mp.parameter.CategoryListComponent;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog;
import pl.dormezo.mpp.ui.util.parametrization.ChangeCodeEditorDialogBox;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.utils.DateUtil;

abstract class AbstractFunctionView extends AbstractPanelView {

    private static final long serialVersionUID = -5044906972724614101L;

    /**
     * Marked transient so it is left out when the view is serialized; the constructor sets it and
     * the presenter backs category lists, tests, themes, tester text and renaming.
     */
    transient CommonFunctionDetailsPresenter presenter;
    /**
     * Holds the edited function as its bean; every bound field writes straight into that object,
     * which `getBoundedFunction` returns.
     */
    Binder<FunctionDto> binder;
    AceTheme lastTheme;
    AceEditor editor;
    /**
     * When true, disables the type combo, the editor, argument editing and category editing.
     */
    boolean readOnly;
    /**
     * A second Ace editor for test input; it shares the editor's mode and theme but is not bound
     * to the function.
     */
    AceEditor tester;
    CategoryListComponent categories;
    FunctionArgumentsComponent args;
    private Component typeComponent;
    private boolean copyToClipboard;
    private VerticalLayout testerLayout;
    private TextArea outputTextArea;


    AbstractFunctionView(CommonFunctionDetailsPresenter presenter, FunctionDto f, boolean readOnly, boolean copyToClipboard) {
        this.presenter = presenter;
        this.readOnly = readOnly;
        this.copyToClipboard = copyToClipboard;
        init(f);
    }

    /**
     * The bean must be set before `initComponents`, because the title, categories and type choice
     * all read it through `getBoundedFunction`.
     */
    protected void init(FunctionDto f) {
        binder = new Binder<>();
        binder.setBean(f);
        initComponents();
    }


    @SuppressWarnings("WeakerAccess")
    protected void refresh() {
        // Runs after the user changes the type: both editors switch syntax mode to the new type,
        // then the subclass hook runs.
        editor.setMode(EditorHelper.getMode(getCurrentType()));
        tester.setMode(EditorHelper.getMode(getCurrentType()));
        reinitializeType();
    }

    protected void reinitializeType() {
        // To be overridden
    }

    protected void initComponents() {
        // Archived functions get a fixed title; otherwise the title is the code with the id, e.g.
        // code "calc" with id 42 gives "calc (ID:42)".
        createTitle(presenter.isArchive() ?
                Messages.message("parametrization.functions.archive") :
                "" + String.format("%s (ID:%d)",
                        getBoundedFunction().getCode(),
                        getBoundedFunction().getId()));
        createHeader();
        if (copyToClipboard) {

            ClipboardButton clipboardButton = addCopyToClipboardButton(getBoundedFunction().getCode());
            clipboardButton.setDescription(Messages.message("common.clipboard.button.description", Messages.message("common.clipboard.function.description")));
        }
        createContent();
        addButtons();
    }

    protected abstract void addButtons();

    private void createContent() {
        HorizontalLayout insideAccordion = new HorizontalLayout();
        setupContent(insideAccordion);
        //noinspection Duplicates
        addComponent(insideAccordion);
        contentDiv.setMargin(false);
    }

    /**
     * The left column is fixed at 550 px and the right column gets all remaining width through
     * expand ratio 1, so the code editor grows with the window.
     */
    private void setupContent(HorizontalLayout component) {
        component.setSpacing(true);
        component.setSizeFull();
        // Left column
        final VerticalLayout leftColumnLayout = new VerticalLayout();
        leftColumnLayout.setSpacing(true);
        leftColumnLayout.setWidth(550, Sizeable.Unit.PIXELS);
        leftColumnLayout.setHeight(100, Sizeable.Unit.PERCENTAGE);
        // Right column
        final VerticalLayout rightColumnLayout = new VerticalLayout();
        rightColumnLayout.setSpacing(true);
        rightColumnLayout.setSizeFull();
        initBaseField(leftColumnLayout, rightColumnLayout);
        component.addComponent(leftColumnLayout);
        component.addComponent(rightColumnLayout);
        component.setExpandRatio(rightColumnLayout, 1.0f);
    }

    /**
     * The type component is added first because `initType` calls `getCurrentType`, which reads
     * that component's value.
     */
    private void initBaseField(final VerticalLayout leftColumnLayout, final VerticalLayout rightColumnLayout) {
        addTypeComponent(leftColumnLayout);
        addNameComponent(leftColumnLayout);
        CssLayout fieldLayout = new CssLayout();
        fieldLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        fieldLayout.addStyleName("fun-details");
        leftColumnLayout.addComponent(fieldLayout);
        fieldLayout.addComponent(createRegionField());
        //noinspection Duplicates
        categories = new CategoryListComponent(presenter.getActiveCategories(), getBoundedFunction().getCategories(), 50f, !readOnly);
        registerCategoryEventListener();
        fieldLayout.addComponent(categories);
        initType(leftColumnLayout, rightColumnLayout);
    }

    private void addTypeComponent(VerticalLayout leftColumnLayout) {
        // Created only once, so rebuilding the layout reuses the same bound combo.
        if (typeComponent == null) {
            typeComponent = createTypeField();
        }
        CssLayout typePanel = new CssLayout();
        typePanel.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        typePanel.addStyleName("fun-details");
        // When Groovy is disabled the selector is hidden but stays bound, so the type still comes
        // from the bean.
        typePanel.setVisible(presenter.isGroovyEnabled());
        typePanel.addComponent(typeComponent);
        leftColumnLayout.addComponent(typePanel);
    }

    private void initType(VerticalLayout leftColumnLayout, VerticalLayout rightColumnLayout) {
        // Any type other than GROOVY, including a null value, takes the Rhino path.
        if (FunctionType.GROOVY.equals(getCurrentType())) {
            initGroovyType(leftColumnLayout, rightColumnLayout);
        } else {
            initRhinoType(leftColumnLayout, rightColumnLayout);
        }

        // Bound only after `initRhinoType` or `initGroovyType` has ensured an implementation
        // exists, so the getter normally returns its body; null is returned only if the
        // implementation is missing.
        binder.forField(editor).withValidator(Objects::nonNull, Messages.message("parametrization.functions.validation.body.empty"))
                .bind((ValueProvider<FunctionDto, String> & Serializable) bean -> {
                            final FunctionImplDto impl = bean.getImpl();
                            return impl == null ? null : impl.body();
                        },
                        (Setter<FunctionDto, String> & Serializable) (bean, value) -> {
                            // Creates an implementation only if none is attached when the editor
                            // writes, using the current type (RHINO gives Rhino, anything else
                            // Groovy) with a default context argument, and updates the stored type
                            // code to match.
                            if (bean.getImpl() == null) {
                                bean.setImpl(getCurrentType() == FunctionType.RHINO ?
                                        new RhinoFunctionDto()
                                                .withArg(FunctionFormalArgumentDto.newDefaultContext()) :
                                        new GroovyFunctionDto()
                                                .withArg(FunctionFormalArgumentDto.newDefaultContext()));
                                bean.setType(getCurrentType().code());
                            }
                            bean.getImpl().setBody(value);
                        });
    }

    private void initRhinoType(VerticalLayout leftColumnLayout, VerticalLayout rightColumnLayout) {
        // Reuses the existing argument list only when the implementation is already Rhino; a
        // missing or Groovy implementation is replaced by a new Rhino one.
        if (getBoundedFunction().getImpl() != null && getBoundedFunction().getImpl() instanceof RhinoFunctionDto) {
            initType(leftColumnLayout, rightColumnLayout, ((RhinoFunctionDto) getBoundedFunction().getImpl()).getArguments());
        } else {
            // The new implementation starts with one default context argument. The arguments
            // component gets this list before the implementation is attached to the bean, and the
            // bean's type code is forced to RHINO.
            RhinoFunctionDto newImpl = new RhinoFunctionDto();
            newImpl.getArguments().add(FunctionFormalArgumentDto.newDefaultContext());
            initType(leftColumnLayout, rightColumnLayout, newImpl.getArguments());
            getBoundedFunction().setImpl(newImpl);
            getBoundedFunction().setType(FunctionType.RHINO.code());
        }
    }

    private void initGroovyType(VerticalLayout leftColumnLayout, VerticalLayout rightColumnLayout) {
        // Same as the Rhino case: an existing Groovy implementation is kept, and anything else is
        // replaced by a new Groovy one with a default context argument, with the type code set to
        // GROOVY.
        if (getBoundedFunction().getImpl() != null && getBoundedFunction().getImpl() instanceof GroovyFunctionDto) {
            initType(leftColumnLayout, rightColumnLayout, ((GroovyFunctionDto) getBoundedFunction().getImpl()).getArguments());
        } else {
            GroovyFunctionDto newImpl = new GroovyFunctionDto();
            newImpl.getArguments().add(FunctionFormalArgumentDto.newDefaultContext());
            initType(leftColumnLayout, rightColumnLayout, newImpl.getArguments());
            getBoundedFunction().setImpl(newImpl);
            getBoundedFunction().setType(FunctionType.GROOVY.code());
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void addNameComponent(VerticalLayout leftColumnLayout) {
        //to be overridden
    }

    /**
     * Shown read-only; left empty when the function has no region string.
     */
    protected Component createRegionField() {
        final TextField region = new TextField(Messages.message("parametrization.functions.properties.region"));
        if (getBoundedFunction().getRegionString() != null) {
            region.setValue(getBoundedFunction().getRegionString());
        }
        region.setReadOnly(true);
        region.setWidth(200.0f, Sizeable.Unit.PIXELS);
        region.setStyleName("boldLabel");
        return region;
    }

    private Component createTypeField() {
        final ComboBox<FunctionType> combo = new ComboBox<>(
                Messages.message("parametrization.functions.properties.type"));
        combo.setItems(FunctionType.values());
        // While the binder loads the bean into the combo, `typeComponent` is still null because it
        // is assigned only after this method returns, so the initial value does not call `refresh`
        // before the editors exist.
        combo.addValueChangeListener((HasValue.ValueChangeListener<FunctionType> & Serializable) event -> {
            if (typeComponent != null) {
                this.refresh();
            }
        });

        combo.setEmptySelectionAllowed(false);
        combo.setTextInputAllowed(false);
        combo.setEnabled(!readOnly);

        // The bean keeps the type as a string. A null string shows as GROOVY and any other value
        // is upper-cased before `valueOf`, so "rhino" selects RHINO; a selection is written back
        // with `toString`.
        binder.forField(combo).withConverter(
                (SerializableFunction<FunctionType, String> & Serializable) type -> type.toString(),
                (SerializableFunction<String, FunctionType> & Serializable) name -> name == null ? FunctionType.GROOVY : FunctionType.valueOf(name.toUpperCase()))
                .bind((ValueProvider<FunctionDto, String> & Serializable) bean -> bean.getType(),
                        (Setter<FunctionDto, String> & Serializable) (bean, value) -> bean.setType(value));

        return combo;
    }

    /**
     * Fills the layout in order: arguments, then the tester section in the left column, then the
     * expanding code editor on the right; the theme is applied last because it needs both editors.
     */
    private void initType(
            VerticalLayout leftColumnLayout, VerticalLayout rightColumnLayout,
            List<FunctionFormalArgumentDto> arguments) {
        args = new FunctionArgumentsComponent(arguments, readOnly);
        leftColumnLayout.addComponent(args);

        initTesterSection(leftColumnLayout);

        initEditor();

        rightColumnLayout.addComponent(editor);
        rightColumnLayout.setExpandRatio(editor, 1);

        refreshTheme(presenter.getUserThemePreference());
    }

    @SuppressWarnings("WeakerAccess")
    protected void initEditor() {
        // The editor is built only once; later calls only change its mode to the current type.
        if (editor == null) {
            editor = EditorHelper.constructEditor(getCurrentType());
            editor.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
            editor.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);
            editor.setReadOnly(readOnly);
            editor.setStyleName("boldLabel");
            // Attaches the presenter-backed completion suggester to the editor; the tester gets
            // the same kind of suggester.
            new SuggestionExtension(new FunctionEditorSuggester(presenter)).extend(editor);

        } else {
            editor.setMode(EditorHelper.getMode(getCurrentType()));
        }
    }

    /**
     * The tester accordion gets expand ratio 1, so it takes the height left in the left column
     * after the fixed fields.
     */
    private void initTesterSection(VerticalLayout leftColumnLayout) {
        initTesterForm();

        AccordionSection testerSection = new AccordionSection(testerLayout, Messages.message("parametrization.functions.tester"), true);
        testerSection.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);
        leftColumnLayout.addComponent(testerSection);
        leftColumnLayout.setExpandRatio(testerSection, 1);
    }

    private void initTesterForm() {
        testerLayout = new VerticalLayout();
        testerLayout.addStyleName("tester");
        testerLayout.setSizeFull();

        initTester();
        initOutputTextArea();

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.addStyleName("tester-actions");
        initExecuteTestButton(buttonLayout);
        initClearConsoleButton(buttonLayout);

        testerLayout.addComponent(buttonLayout);
    }

    private void initTester() {
        // Built in the current type's mode and filled with the presenter's stored tester text; the
        // tester and the output area each take half of the tester height.
        tester = EditorHelper.constructEditor(getCurrentType());
        tester.setValue(presenter.getTesterValue());
        tester.setSizeFull();
        new SuggestionExtension(new FunctionEditorSuggester(presenter)).extend(tester);
        testerLayout.addComponent(tester);
        testerLayout.setExpandRatio(tester, .5f);
    }

    FunctionType getCurrentType() {
        // Reads the selection from the combo, or parses the text of a text field through
        // `FunctionType.of`.
        return typeComponent instanceof ComboBox ?
                ((ComboBox<FunctionType>) typeComponent).getValue() :
                FunctionType.of(((TextField) typeComponent).getValue());
    }

    private void initOutputTextArea() {
        outputTextArea = new TextArea();
        outputTextArea.setSizeFull();
        outputTextArea.setReadOnly(true);
        testerLayout.addComponent(outputTextArea);
        testerLayout.setExpandRatio(outputTextArea, .5f);
    }

    private void initClearConsoleButton(HorizontalLayout buttonLayout) {
        Button clearConsoleButton = RedesignedComponentsFactory.mppButton(
                Messages.message("parametrization.functions.tester.clearConsole")
        );
        clearConsoleButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -4790294097671977552L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The console is unlocked only for the programmatic update and locked again right
                // after, so the user cannot type into it.
                outputTextArea.setReadOnly(false);
                outputTextArea.setValue("");
                outputTextArea.setReadOnly(true);
            }
        });
        buttonLayout.addComponent(clearConsoleButton);
    }

    private void initExecuteTestButton(HorizontalLayout buttonLayout) {
        Button executeTestButton = RedesignedComponentsFactory.mppButton(Messages.message("common.execute"));
        executeTestButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 7770765492411882692L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // A null tester value is sent as an empty script.
                final String testerValue = tester.getValue() == null ? "" : tester.getValue();
                TestResult testResult = presenter.invokeTest(testerValue, getCurrentType());

                StringBuilder output = new StringBuilder();
                // Each run appends a block: a separator line, a line with the run timestamp, then
                // one line per output entry; earlier runs stay above it.
                output.append("=========\n").append(Messages
                        .message("parametrization.functions.tester.runningAtDate",
                                DateUtil.printTimestamp(new Date())))
                        .append('\n');
                for (String str : testResult.getOutput()) {
                    output.append(str).append('\n');
                }
                outputTextArea.setReadOnly(false);
                // The new block is appended to the existing text, and the cursor is moved to the
                // end so the latest output is in view.
                outputTextArea.setValue(outputTextArea.getValue() + output.toString());
                outputTextArea.setReadOnly(true);
                outputTextArea.setCursorPosition(outputTextArea.getValue().length());
                // A popup opens only when the result carries messages; the plain output is always
                // appended.
                if (!testResult.getMessages().isEmpty()) {
                    new TesterErrorPopup(testResult).openWindow();
                }
            }
        });
        buttonLayout.addComponent(executeTestButton);
    }

    @SuppressWarnings("WeakerAccess")
    void refreshTheme(AceTheme theme) {
        editor.setTheme(theme);
        tester.setTheme(theme);
        lastTheme = theme;
    }

    @SuppressWarnings("WeakerAccess")
    AceTheme getLastTheme() {
        return lastTheme;
    }

    FunctionDto getBoundedFunction() {
        return binder.getBean();
    }

    @SuppressWarnings("WeakerAccess")
    FunctionCodeEditorDialogBox newFunctionCodeEditorDialogBox() {
        return new FunctionCodeEditorDialogBox(getBoundedFunction().getCode());
    }

    /**
     * Reloads the tester from the presenter, replacing whatever the user typed.
     */
    void updateTester() {
        tester.setValue(presenter.getTesterValue());
    }

    /**
     * Returns the raw editor value, which may be null, unlike the execute handler, which maps null
     * to an empty string.
     */
    String getTesterValue() {
        return tester.getValue();
    }

    abstract void registerCategoryEventListener();

    /**
     * A rename dialog for the bound function's code; the accepted value has surrounding whitespace
     * removed, with null becoming an empty string, before it goes to `presenter.changeName`.
     */
    protected class FunctionCodeEditorDialogBox extends ChangeCodeEditorDialogBox {
        private static final long serialVersionUID = 3365748684824272724L;

        FunctionCodeEditorDialogBox(String currentCode) {
            super(Messages.message("parametrization.functions.editNamePopup.title"), currentCode, presenter,
                    new ValueChangeListener() {
                        @Override
                        public void valueChanged(String newValue, ValueTypeEnum valueType) {
                            presenter.changeName(getBoundedFunction(), StringUtils.trimToEmpty(newValue));
                        }
                    });
        }

        @Override
        protected void askForConfirmation(String newCode, RegionVersionDto existingRegion) {
            new OverwriteElementConfirmationDialog.OverwriteFunctionConfirmationDialog(newCode, getBoundedFunction().getRegionVersion(), existingRegion).open(result -> {
                if (result) {
                    changeCode();
                }
            });
        }
    }
}
