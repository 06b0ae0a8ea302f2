/*
 * Holds the domain profile a view shows, wrapped in a BeanItem, along with the profile code it had
 * on arrival. Subclasses call showView first, and the helper checks then compare the current
 * user's profile and the bean's edited code against that starting code.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.v7.data.util.BeanItem;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

public abstract class AbstractDomainProfilePresenter implements ShowablePresenter {
	protected String startingDomainProfileCode;
	@Autowired
	protected EventBus eventBus;
	@Autowired
	protected UserUtils userUtils;
	@Autowired
	DomainProfileService profileService;

	protected BeanItem<DomainProfileDto> bean;

	@Override
	public void showView(ShowEventParameters parameters) {
		if (parameters.getOther() != null) {
			bean = new BeanItem<>((DomainProfileDto) parameters.getOther());
		} else {
			// No payload means a new, empty profile.
			bean = new BeanItem<>(new DomainProfileDto());
		}
		// Captured before null is replaced by an empty string, so a null starting code marks a new
		// profile for profileIsNew.
		startingDomainProfileCode = bean.getBean().getCode();
		replaceNullCodeWithEmptyString(bean);
	}

	protected void replaceNullCodeWithEmptyString(BeanItem<DomainProfileDto> bean) {
		if (bean.getBean().getCode() == null) {
			bean.getBean().setCode("");
		}
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	protected boolean currentlyPreferredProfileIsBeingEdited() {
		// Null-safe, so it also works when a new profile has a null starting code.
		return Objects.equals(LoginHelper.getCurrentProfileCode(), startingDomainProfileCode);
	}

	protected boolean profileCodeWasChanged(DomainProfileDto bean) {
		// Relies on showView having replaced a null code; for a new profile any code counts as
		// changed, because equals(null) is false.
		return !bean.getCode().equals(startingDomainProfileCode);
	}

	protected void setCurrentProfileToFirstInTheList() {
		userUtils.updateCurrentUserPreferredProfile("");
	}

	protected boolean profileIsNew() {
		return startingDomainProfileCode == null;
	}

}
