/*
 * Provides the edit form for one function, working on a copy of the given FunctionDto and keeping
 * the original for cancel. Switching between Groovy and Rhino rebuilds the implementation object
 * around the current editor text and arguments. New functions also get an editable, validated name
 * field and a region combo box filled from the presenter. The save button checks write rights and
 * rejects new Groovy functions when Groovy is disabled. It asks before overwriting an existing
 * function with the same name, then hands the validated bean to FunctionEditPresenter.saveItem,
 * while cancel passes the untouched original to FunctionEditPresenter.cancel.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.ValidationResult;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.utils.validation.ParFunValidationUtils;
import pl.dormezo.mpp.utils.validation.ValidationException;

class FunctionEdit extends AbstractFunctionView {

	private static final Logger LOGGER = LoggerFactory.getLogger(FunctionEdit.class);
	/**
	 * Holds the function exactly as it was passed in; the form binds a copy, so this is what
	 * cancel reports and returns to.
	 */
	private final transient FunctionDto oldFunction;

	FunctionEdit(FunctionEditPresenter presenter, FunctionDto f) {
		super(presenter, f.copy(), false, true);
		this.oldFunction = f;
	}

	@Override
	protected void reinitializeType() {
		reinitializeTypeForNewFunction();
	}

	/**
	 * getCurrentType is taken as the new type while the bean still holds the old implementation,
	 * so choosing Groovy expects a Rhino implementation and the reverse; any other type throws.
	 * The editor text is read before initEditor and written back afterwards, so the code typed so
	 * far carries over into both the new implementation and the re-initialised editor.
	 */
	private void reinitializeTypeForNewFunction() {
		final String editorContent = editor.getValue();
		final FunctionDto function = binder.getBean();
		if (FunctionType.GROOVY.equals(getCurrentType())) {
			RhinoFunctionDto prevImplDto = (RhinoFunctionDto) function.getImpl();
			function.setImpl(createGroovyFunctionImplTemplate(editorContent, prevImplDto));
			initEditor();
		} else if (FunctionType.RHINO.equals(getCurrentType())) {
			GroovyFunctionDto prevImplDto = (GroovyFunctionDto) function.getImpl();
			function.setImpl(createRhinoFunctionImplTemplate(editorContent, prevImplDto));
			initEditor();
		} else {
			throw new IllegalArgumentException("Type not supported: " + getCurrentType());
		}
		editor.setValue(editorContent);
	}

	/**
	 * Builds a Groovy implementation that keeps the argument list of the Rhino one it replaces.
	 * With no previous implementation it starts with a single default context argument, and the
	 * body is the current editor text.
	 */
	private GroovyFunctionDto createGroovyFunctionImplTemplate(String editorContent,
			RhinoFunctionDto prevImplDto) {
		GroovyFunctionDto newImpl = new GroovyFunctionDto();
		newImpl.setArguments(prevImplDto == null ? Collections.singletonList(FunctionFormalArgumentDto
				.newDefaultContext())
				: prevImplDto.getArguments());
		newImpl.setBody(editorContent);
		return newImpl;
	}

	/**
	 * Mirror of createGroovyFunctionImplTemplate for switching to Rhino: it keeps the Groovy
	 * arguments, or uses one default context argument when there was no previous implementation.
	 */
	private RhinoFunctionDto createRhinoFunctionImplTemplate(String editorContent,
			GroovyFunctionDto prevImplDto) {
		RhinoFunctionDto newImpl = new RhinoFunctionDto();
		newImpl.setArguments(prevImplDto == null ? Collections.singletonList(FunctionFormalArgumentDto
				.newDefaultContext())
				: prevImplDto.getArguments());
		newImpl.setBody(editorContent);
		return newImpl;
	}

	@Override
	protected void addButtons() {
		// Save is registered before cancel, and buildButtons runs only after both are added.
		addButton(saveButton());
		addButton(cancelButton());
		buildButtons();
	}

	private Button cancelButton() {
		final Button button = RedesignedComponentsFactory.mppButton(Messages.message("common.cancel"));
		button.setDescription(button.getCaption());
		button.setIcon(FontAwesome.UNDO);
		button.addStyleName("cancel-action");

		button.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 5775004463279456777L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Resets the client-side control tab, then hands the unedited original to the
				// presenter, which notifies any waiting listener and navigates away.
				JavaScript.eval("setControlTab(undefined)");
				((FunctionEditPresenter) presenter).cancel(oldFunction);
			}
		});

		return button;
	}

	private Button saveButton() {
		final Button button = RedesignedComponentsFactory.mppButton(Messages.message("common.save"));
		button.setDescription(button.getCaption());
		button.setIcon(FontAwesome.SAVE);
		button.addStyleName("select-action");

		button.addClickListener(new SaveListener());

		return button;
	}

	@Override
	protected void addNameComponent(VerticalLayout leftColumnLayout) {
		// Only new functions get a name field, so an existing function's name cannot be changed
		// here.
		if (!isFunctionNew()) {
			return;
		}

		final CssLayout namePanel = new CssLayout();
		namePanel.setWidth(100, Sizeable.Unit.PERCENTAGE);

		final TextField nameTextField = new TextField(Messages.message("parametrization.functions.properties.name"));
		binder
				.forField(nameTextField)
				.withValidator((value, valueContext) -> {
					String code = value;
					try {
						ParFunValidationUtils.checkCode(code);
						return ValidationResult.ok();
					} catch (ValidationException | IllegalArgumentException e) {
						LOGGER.error(code, e);
						return ValidationResult.error(e.getMessage());
					}
				})
				.bind(bean -> bean.getName(), (bean, value) -> bean.setName(value));

		nameTextField.setWidth(70, Sizeable.Unit.PERCENTAGE);
		namePanel.addComponent(nameTextField);

		leftColumnLayout.addComponent(namePanel);
	}

	@Override
	protected Component createRegionField() {
		// New functions pick their region from the user's active region versions. The empty
		// selection is allowed, so the region can be left unset. Existing functions use the
		// inherited field.
		if (isFunctionNew()) {
			ComboBox<RegionVersionDto> combo = new ComboBox<>(Messages.message("parametrization.functions.properties.region"));
			combo.setItems(((FunctionEditPresenter) presenter).getMyVersion());
			combo.setItemCaptionGenerator(item -> item.getPresentationString());
			combo.setEmptySelectionAllowed(true);
			binder
					.forField(combo)
					.bind(bean -> bean.getRegionVersion(),
							(bean, value) -> bean.setRegionVersion(value));
			return combo;
		}
		return super.createRegionField();
	}

	@Override
	protected void initEditor() {
		// Every call to initEditor, including the ones made when the type is switched, attaches
		// the annotation-clearing listener to the editor.
		super.initEditor();
		addValueChangeListenerToEditor();
	}

	private void addValueChangeListenerToEditor() {
		// On the first edit after row annotations were set, the annotations are cleared and the
		// editor's worker is switched on again. Later edits find no annotations and do nothing.
		editor.addValueChangeListener(event -> {
			if (editor.getDoc().hasRowAnnotations()) {
				editor.clearRowAnnotations();
				editor.setUseWorker(true);
			}
		});
	}

	@Override
	void registerCategoryEventListener() {
		categories.setListener((FunctionEditPresenter) presenter);
	}

	private boolean isFunctionNew() {
		// Read from the bean bound to the form, not from oldFunction.
		return getBoundedFunction().isNewObject();
	}

	private final class SaveListener implements Button.ClickListener {

		private static final long serialVersionUID = 9147300255318473085L;

		@Override
		public void buttonClick(Button.ClickEvent event) {
			// Without write access nothing is saved, and the user is shown the list of missing
			// rights instead.
			if (((FunctionEditPresenter) presenter).isWriteAccess()) {
				saveFunction();
			} else {
				Set<String> missingRights = ((FunctionEditPresenter) presenter).getUserMissingWriteRights();
				Notification.show(Messages.message("parametrization.parameters.import.error.noRights",
						Arrays.toString(missingRights.toArray())),
						Notification.Type.ERROR_MESSAGE);
			}
		}

		private void saveFunction() {
			// The Groovy-enabled check applies only to new functions, so existing Groovy functions
			// can still be saved. The exception is not caught here.
			if (isFunctionNew() && FunctionType.GROOVY.equals(getCurrentType())
					&& !presenter.isGroovyEnabled()) {
				throw new IllegalArgumentException("Groovy scripts are not enabled");
			}
			// The overwrite question is asked only when the form is valid, the function is new and
			// the trimmed name already exists. Every other case, including invalid input, goes to
			// tryCommitValues, which shows the validation warning.
			if (binder.validate().isOk() && isFunctionNew() && functionWithEnteredNameAlreadyExists()) {
				askForOverwrite();
			} else {
				tryCommitValues();
			}
		}

		/**
		 * Invalid arguments end the save silently. A valid binder sends the bean to saveItem,
		 * otherwise a warning appears. Any exception thrown while saving is logged and shown as an
		 * error notification rather than propagated.
		 */
		void tryCommitValues() {
			try {
				if (!args.isValid()) {
					return;
				}

				if (binder.validate().isOk()) {
					((FunctionEditPresenter) presenter).saveItem(binder.getBean());
				} else {
					LOGGER.debug("validation error");
					Notification.show(Messages.message("common.validation.error"), Notification.Type.WARNING_MESSAGE);
				}
			} catch (Exception e) {
				LOGGER.error("Error while saving function", e);
				Notification.show(Messages.message("common.errorOccurred"), e.getMessage(),
						Notification.Type.ERROR_MESSAGE);
			}
		}

		private boolean functionWithEnteredNameAlreadyExists() {
			String enteredName = getEnteredName();
			return presenter.getStatus(enteredName).isExist();
		}

		private void askForOverwrite() {
			// The dialog shows the entered name, the chosen region version and the region version
			// of the function that already exists. Only a confirmed result commits the values.
			OverwriteElementConfirmationDialog.OverwriteFunctionConfirmationDialog dialog = new OverwriteElementConfirmationDialog.OverwriteFunctionConfirmationDialog(
					getEnteredName(), getEnteredRegionVersion(),
					presenter.getStatus(getEnteredName()).getRegionVersion());
			dialog.open(result -> {
				if (result) {
					tryCommitValues();
				}
			});
		}

		private String getEnteredName() {
			String name = binder.getBean().getName();
			// Trimmed so that surrounding spaces do not hide an existing name; StringUtils.trim
			// returns null for a null name.
			return StringUtils.trim(name);
		}

		private RegionVersionDto getEnteredRegionVersion() {
			return binder.getBean().getRegionVersion();
		}
	}
}
