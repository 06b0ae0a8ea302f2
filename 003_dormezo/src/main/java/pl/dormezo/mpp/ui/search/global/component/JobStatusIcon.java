/*
 * Shows a job's status as a 20px-wide icon. Each setJobStatus call builds a fresh component and
 * makes it the composition root: a spinner for LOADING, a Font Awesome glyph label for CORRECT,
 * WARNING or ERROR, and an empty label for BLANK. The optional description becomes the label's
 * tooltip. getDescription reads it back from the current component, so the status and the
 * description can be exported together as a JobStatusDto.
 */
package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;

import org.apache.commons.lang3.StringUtils;
import org.vaadin.spinkit.Spinner;
import org.vaadin.spinkit.shared.SpinnerType;

import pl.dormezo.mpp.mp.api.dto.search.global.JobStatus;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;

class JobStatusIcon extends CustomComponent {
	/**
	 * The component now shown; it is replaced on every status change and is the source of
	 * getDescription.
	 */
	private Component jobStatusComponent;
	private JobStatus currentStatus;

	JobStatusIcon(JobStatus initialJobStatus) {
		setWidth(20, Sizeable.Unit.PIXELS);
		setJobStatus(initialJobStatus);
	}

	void setJobStatus(JobStatus jobStatus) {
		setJobStatus(jobStatus, null);
	}

	void setJobStatus(JobStatus jobStatus, String description) {
		// A null status throws NullPointerException here, because Java switches on enums by
		// ordinal.
		switch (jobStatus) {
			case LOADING: jobStatusComponent = setLoadingIcon(); break;
			case CORRECT: jobStatusComponent = setCorrectIcon(description); break;
			case WARNING: jobStatusComponent = setWarningIcon(description); break;
			case ERROR: jobStatusComponent = setErrorIcon(description); break;
			case BLANK: jobStatusComponent = setBlankIcon(); break;
			// Any status without a case throws before any field changes.
			default: throw new UnsupportedOperationException("not implemented job status:" + jobStatus);
		}
		// The status is recorded only after a component was built, so a rejected status leaves the
		// previous icon and status in place.
		currentStatus = jobStatus;
		setCompositionRoot(jobStatusComponent);
	}

	private Spinner setLoadingIcon() {
		return new Spinner(SpinnerType.CIRCLE).small();
	}

	private Label setCorrectIcon(String description) {
		return createIconLabel(FontAwesome.CHECK.getHtml(), "correct", description);
	}

	private Label setErrorIcon(String description) {
		return createIconLabel(FontAwesome.EXCLAMATION_CIRCLE.getHtml(), "error", description);
	}

	private Label setWarningIcon(String description) {
		return createIconLabel(FontAwesome.EXCLAMATION_TRIANGLE.getHtml(), "warning", description);
	}

	private Label createIconLabel(String htmlIconValue, String cssStyleName, String description) {
		Label label = new Label();
		label.setContentMode(ContentMode.HTML);
		label.setValue(htmlIconValue);
		label.setStyleName(cssStyleName);
		// A null or empty description leaves the label without a tooltip.
		if (StringUtils.isNotEmpty(description)) {
			label.setDescription(description);
		}
		return label;
	}

	private Label setBlankIcon() {
		return new Label();
	}

	@Override
	public String getDescription() {
		// Spinner and blank icons never get a description, so they report whatever their default
		// description is.
		return jobStatusComponent.getDescription();
	}

	public JobStatus getCurrentStatus() {
		return currentStatus;
	}

	JobStatusDto getCurrentJobStatusDto() {
		return new JobStatusDto(getCurrentStatus(), getDescription());
	}

	@Override
	public void setVisible(boolean visible) {
		// Visibility is switched with the show and hide style names rather than by hiding the
		// component, so the component stays attached and relies on CSS to hide it.
		addStyleName(visible ? "show" : "hide");
		removeStyleName(visible ? "hide" : "show");
	}

}
