/*
 * A drop-down for picking the user's domain profile, filled from the presenter's profile list plus
 * one placeholder entry for "not chosen". Choosing a profile stores it as the user's preference
 * through the presenter, and any change fires a region-version event on the presenter's bus. The
 * list is rebuilt at construction and again whenever a RELOAD_DOMAIN_PROFILES event arrives on
 * that bus.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.ui.ComboBox;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Lista rozwijalna do zarządzania {@link DomainProfileDto}
 */
class DomainProfileComboBox extends ComboBox {

	private static final long serialVersionUID = -2491728979218277116L;
	/**
	 * Placeholder text used both as the code of the extra "not chosen" item and as the
	 * null-selection item id, so it must match in both places.
	 */
	private final String profileNotChosen = "<" + Messages.message("settings.profiles.notChosen") + ">";
	private final transient MainPresenter presenter;
	private BeanContainer<String, DomainProfileDto> domainProfilesContainer;

	/**
	 * Obsługa zmiany aktywowanego profilu domenowego.
	 */
	private Property.ValueChangeListener domainProfilesValueChangeListener = new Property.ValueChangeListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
			// Item ids are profile codes, so the value is the chosen code or the placeholder text.
			String value = getValue().toString();
			// Picking the placeholder stores no preference, but the event below is still fired.
			if (!profileNotChosen.equalsIgnoreCase(value)) {
				presenter.setProfilePreference(value);
			}
			presenter.getEventBus().fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newRegionVersionChanged("profileChange"));
		}
	};

	/**
	 * Konstruktor obiektu
	 *
	 * @param presenter współdzielony obiekt prezentera widoku
	 */
	DomainProfileComboBox(MainPresenter presenter) {
		this.presenter = presenter;
		init();
	}

	/**
	 * Inicjalizacja obiektu
	 */
	private void init() {
		domainProfilesContainer = new BeanContainer<>(DomainProfileDto.class);
		// Beans are keyed by their code, which is why the placeholder item gets the placeholder
		// text as its code.
		domainProfilesContainer.setBeanIdProperty("code");
		setContainerDataSource(domainProfilesContainer);
		setImmediate(true);
		setNullSelectionAllowed(false);
		setTextInputAllowed(false);
		setNullSelectionItemId(profileNotChosen);
		refreshDomainProfileComboBox();

		presenter.getEventBus().register(event -> {
			if (event.getType() == pl.dormezo.mpp.ui.bus.event.Event.Type.RELOAD_DOMAIN_PROFILES) {
				refreshDomainProfileComboBox();
			}
		});

	}

	/**
	 * Przeładuj kontener {@link DomainProfileDto}
	 */
	private void refreshDomainProfileComboBox() {
		// The listener is removed while the list is rebuilt so the setValue below neither saves a
		// preference nor fires an event; it is added back at the end.
		removeValueChangeListener(domainProfilesValueChangeListener);
		domainProfilesContainer.removeAllItems();
		DomainProfileDto nullItem = new DomainProfileDto();
		nullItem.setCode(profileNotChosen);
		domainProfilesContainer.addBean(nullItem);
		domainProfilesContainer.addAll(presenter.getAllProfiles());
		String preferredProfileCode = StringUtils.defaultIfEmpty(presenter.getCurrentProfile(), profileNotChosen);
		// Real codes are upper-cased before selection, e.g. a current profile "abc" selects item
		// "ABC"; an empty current profile selects the placeholder.
		setValue(profileNotChosen.equals(preferredProfileCode) ? preferredProfileCode : preferredProfileCode.toUpperCase());
		sanitizeSelection();
		addValueChangeListener(domainProfilesValueChangeListener);
	}

}
