/*
 * Base view for one domain profile: it binds the profile bean to a field group and titles the
 * panel with the profile code, or with a new-profile caption when the code is blank.
 * initComponents builds mainLayout and then asks the subclass for its buttons.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import static org.apache.commons.lang.StringUtils.isBlank;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.util.BeanItem;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;

public abstract class AbstractDomainProfileView extends AbstractOldPanelView {

	private static final long serialVersionUID = 2359005586853241028L;
	protected final BeanFieldGroup<DomainProfileDto> binder = new BeanFieldGroup<>(DomainProfileDto.class);
	protected VerticalLayout mainLayout;

	public AbstractDomainProfileView(BeanItem<DomainProfileDto> bean) {
		// A blank code, for example "" after the presenter's null replacement, gives the
		// new-profile title.
		super(isBlank(bean.getBean().getCode()) ? message("settings.profiles.newProfile") : bean.getBean().getCode());
		binder.setItemDataSource(bean);
	}

	@SuppressWarnings("unused")
	private static Label createTitleLabel(String text) {
		Label label = new Label(text);
		label.setStyleName("title");
		return label;
	}

	/**
	 * Subclasses overriding this must call it first, because mainLayout is created here.
	 */
	protected void initComponents() {
		setSizeFull();

		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);

		createButtons();
	}


	protected abstract void createButtons();

	protected DomainProfileDto getBean() {
		// Returns the same bean the view was built with, including edits made through the binder.
		return binder.getItemDataSource().getBean();
	}

}
