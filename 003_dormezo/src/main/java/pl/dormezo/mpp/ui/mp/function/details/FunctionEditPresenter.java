/*
 * Drives the function edit view: showView builds a FunctionEdit for the function given in the show
 * parameters, and that view calls back here to save, cancel, check rights and look up region
 * versions and existing names. Saving first runs a Sonar report and the DTO validator, and any
 * failures are listed in a dialog that still lets the user save. The save itself binds a work
 * session, writes through functionManager, fires bus events and then switches to the details view.
 * The request field set by showView links these steps: when present, its listener receives the
 * saved or cancelled function.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.ObjectProperty;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDtoValidator;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthFacade;
import pl.dormezo.mpp.mp.service.category.CategoryAuthService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessageUtil;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.SkipBack;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.listing.Function2ListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.CategoryListComponent;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;

@SpringComponent
@UIScope
@Navigateable("/functions/function")
@SkipBack
public class FunctionEditPresenter extends CommonFunctionDetailsPresenter implements ShowablePresenter,
		CategoryListComponent.EventListener {

	/**
	 * Set only when the view was opened with an EditFunctionRequest, and reset to null by every
	 * other showView call so that an earlier listener is not notified.
	 */
	private EditFunctionRequest request;

	@Autowired
	private FunctionDtoValidator functionDtoValidator;

	@Autowired
	private SonarService sonarService;
	@Autowired
	private CategoryAuthService categoryAuthService;
	@Autowired
	private CategoryAuthFacade categoryAuthFacade;

	/**
	 * Both checks run on every call. When either fails, the dialog lists the Sonar findings, the
	 * field-error codes, or both, as HTML lines. Accepting the dialog saves anyway, and cancelling
	 * it saves nothing. With no problems the function is saved directly.
	 */
	public void saveItem(final FunctionDto bean) {
		SonarReportResult report = sonarService.createFunctionReport(bean);
		BindException errors = validateFunction(bean);
		if (!report.isSuccess() || errors.hasErrors()) {
			VerticalLayout body = new VerticalLayout();
			body.setSpacing(true);
			body.addComponent(new Label(Messages.message("parametrization.functions.validation.caption"), ContentMode.HTML));
			if (!report.isSuccess()) {
				body.addComponent(new Label(Messages.message("parametrization.functions.validation.body"), ContentMode.HTML));
				body.addComponent(new Label(SonarValidationMessageUtil.getJoinedString(report, "<br>"), ContentMode.HTML));
			}
			if (errors.hasErrors()) {
				body.addComponent(new Label(Messages.message("parametrization.functions.validation.arguments"), ContentMode.HTML));
				List<FieldError> fieldErrors = errors.getFieldErrors();
				StringBuilder sb = new StringBuilder();
				// Only each error's code is shown, one per line, not its default message.
				for (FieldError fieldError : fieldErrors) {
					sb.append(fieldError.getCode()).append("<br>");

				}
				body.addComponent(new Label(sb.toString(), ContentMode.HTML));
			}
			body.addComponent(new Label(Messages.message("parametrization.functions.validation.info"), ContentMode.HTML));
			DialogBox.AcceptCancelDialogBox.openConfirm(Messages.message("parametrization.functions.validation.title"),
					body,
					new DialogBox.MessageBoxResultHandler() {

						@Override
						public void handleResult(boolean result) {
							if (result) {
								save(bean);
							}
						}
					});
		} else {
			save(bean);
		}
	}

	/**
	 * Runs with the work session bound in SessionManager. The finally block fires the work-session
	 * change event and unbinds the session whether or not saving threw, so the binding does not
	 * outlive this call.
	 */
	private int save(FunctionDto bean) {
		try {
			WorkSession session = workSessionService.getWorkSession(true);
			SessionManager.bind(session);
			boolean isNew = bean.isNewObject();
			if (isNew) {
				// Only new functions have their code trimmed, which matches the trimmed name the
				// view uses for its existence check.
				bean.trimCode();
			}
			final int id = functionManager.createOrUpdateFunction(bean);

			// Checked again after createOrUpdateFunction, so these events fire only if the bean
			// still reports itself as new after that call.
			if (bean.isNewObject()) {
				eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
				eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class,
						new OpenElementDto(id, bean.getCode(), id)));
			}
			eventBusGlobal.fireEvent(Event.newWSElementChange());
			reloadFunction(bean, id);
			Notification.show(Messages.message("common.save.success"), Notification.Type.HUMANIZED_MESSAGE);
			return id;
		} finally {
			eventBusGlobal.fireEvent(Event.newWSElementChange());
			SessionManager.unbind();
		}

	}

	/**
	 * The listener gets a read-only ObjectProperty holding the saved bean. The tester value is
	 * then copied over from the current view before the function is re-read by id and shown in the
	 * details presenter.
	 */
	private void reloadFunction(final FunctionDto bean, final int id) {
		if (request != null) {
			request.listener.valueChange(new Property.ValueChangeEvent() {
				private static final long serialVersionUID = 1079302831896001175L;

				@Override
				public Property<FunctionDto> getProperty() {
					Property<FunctionDto> property = new ObjectProperty(bean, FunctionDto.class, true);
					return property;
				}
			});
		}
		setTesterValue(view.getTesterValue());
		JavaScript.eval("setControlTab(undefined)");
		showFunction(functionManager.getFunction(id));
	}

	private BindException validateFunction(final FunctionDto bean) {
		// Errors are collected under the object name functionDto, and the caller inspects
		// hasErrors rather than receiving an exception.
		final BindException errors = new BindException(bean, "functionDto");
		functionDtoValidator.validate(bean, errors);
		return errors;
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		FunctionDto functionDto;
		// There are three cases: an EditFunctionRequest supplies both the function and a listener,
		// a plain FunctionDto is edited with no listener, and a missing argument starts a new,
		// empty FunctionDto. A fresh FunctionEdit is created on every call.
		if (parameters.getOther() instanceof EditFunctionRequest) {
			request = (EditFunctionRequest) parameters.getOther();
			functionDto = request.inputFunction;
		} else if (parameters.getOther() != null) {
			request = null;
			functionDto = (FunctionDto) parameters.getOther();
		} else {
			request = null;
			functionDto = new FunctionDto();
		}
		view = new FunctionEdit(this, functionDto);
		UIUtils.setMainContent(view);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// Opening the editor leaves the navigation tree path unchanged.
		return UpdateTreeParameters.createUnchangedPath();
	}

	private void showFunction(final FunctionDto functionDto) {
		final Event showEvent = Event.newShowEvent(FunctionDetailsPresenter.class,
				new OpenElementDto(functionDto.getId(), functionDto.getCode(), functionDto.getId()));
		eventBus.fireEvent(showEvent);
	}

	@Override
	public void categoryAddedEvent(CategoryDto category) {
		// Category changes from the category list are applied directly to the bean bound in the
		// current view.
		view.getBoundedFunction().addCategory(category);
	}

	@Override
	public void categoryRemovedEvent(CategoryDto category) {
		view.getBoundedFunction().removeCategory(category);
	}

	public void cancel(final FunctionDto oldFunction) {
		// The listener receives the original function, or null when it was new and was therefore
		// never stored. Navigation then goes back when possible, otherwise to the function list
		// for a new function or to the details of the existing one.
		if (request != null) {
			request.listener.valueChange(new Property.ValueChangeEvent() {
				private static final long serialVersionUID = 8989140179929779625L;

				@Override
				public Property<FunctionDto> getProperty() {
					Property<FunctionDto> property = new ObjectProperty(oldFunction.isNewObject() ? null :
							oldFunction,
							FunctionDto.class, true);
					return property;
				}
			});
		}

		if (isNavigateBackPossible()) {
			processBack();
		} else if (oldFunction.isNewObject()) {
			eventBus.fireEvent(Event.newShowEvent(Function2ListPresenter.class));
		} else {
			showFunction(oldFunction);
		}
	}

	public List<RegionVersionDto> getMyVersion() {
		return this.regionService.getMyActiveVersionDto();
	}

	@Override
	public ExistenceStatus getStatus(String functionName) {
		return this.getsExistingFunction.getStatus(functionName);
	}

	@Override
	public boolean isNavigateBackPossible() {
		return eventBus.isBackNavigation();
	}

	@Override
	public void processBack() {
		// Checked again here so that a direct call without back history does nothing.
		if (isNavigateBackPossible()) {
			eventBus.fireBackNoSkip();
		}
	}

	public boolean isWriteAccess() {
		// The SUPERPACK_IMPORT right grants write access regardless of the function's categories;
		// otherwise the category-based write check on the bound function decides.
		return UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT)
				|| categoryAuthService.checkFunWriteRight(view.getBoundedFunction());
	}

	public Set<String> getUserMissingWriteRights() {
		return categoryAuthFacade.getUserMissingRightsToModifyFunction(view.getBoundedFunction());
	}
}
