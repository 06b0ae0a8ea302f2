/*
 * Mutable summary of one import job: its element, status and import count, the invalid-result rows
 * shown in InvalidResultsWindow, and its invalid, skipped, deleted and unpublished counters. Each
 * optional counter has a supported flag. Its public getter returns an empty OptionalInt until that
 * flag is set, so the flag decides whether a count is shown and the counter holds the value.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.SnapshotElement;

public class GridJobResultDto {

	private final SnapshotElement name;
	private final GeneralImportStatus status;
	private final int importCounter;
	/**
	 * Created once and only ever appended to; no method replaces or clears it.
	 */
	private final Collection<GridImportResultDto> importResultDtos = new ArrayList<>();
	private int invalidResultCounter;
	private int skippedResultsCounter;
	private int unpublishedResultsCounter;
	private int deletedResultsCounter;
	private boolean deletedSupported;
	private boolean skippedSupported;
	private boolean unpublishedSupported;


	public GridJobResultDto(final SnapshotElement name, final GeneralImportStatus status, final int importCounter) {
		this.name = name;
		this.status = status;
		this.importCounter = importCounter;
	}

	/**
	 * Adds to the existing rows instead of replacing them, and ignores null.
	 */
	public void setImportResultDtos(final Collection<GridImportResultDto> importResultDtos) {
		if (importResultDtos != null) {
			this.importResultDtos.addAll(importResultDtos);
		}
	}

	void addImportResultDto(final GridImportResultDto importResultDto) {
		this.importResultDtos.add(importResultDto);
	}

	/**
	 * While skippedSupported is false this stays empty even if a value was set. A counter of 4
	 * reads back as OptionalInt.of(4) only after setSkippedSupported(true).
	 */
	public OptionalInt getSkipCounter() {
		return skippedSupported ? OptionalInt.of(skippedResultsCounter) : OptionalInt.empty();
	}

	public OptionalInt getDeletedCounter() {
		return deletedSupported ? OptionalInt.of(deletedResultsCounter) : OptionalInt.empty();
	}

	public OptionalInt getUnpublishedCounter() {
		return unpublishedSupported ? OptionalInt.of(unpublishedResultsCounter) : OptionalInt.empty();
	}

	SnapshotElement getName() {
		return this.name;
	}

	GeneralImportStatus getStatus() {
		return this.status;
	}

	int getImportCounter() {
		return this.importCounter;
	}

	/**
	 * Returns the internal collection itself, not a copy.
	 */
	Collection<GridImportResultDto> getImportResultDtos() {
		return importResultDtos;
	}

	int getInvalidResultCounter() {
		return invalidResultCounter;
	}

	public void setInvalidResultCounter(final int invalidResultCounter) {
		this.invalidResultCounter = invalidResultCounter;
	}

	public void setSkippedResultsCounter(int skippedResultsCounter) {
		this.skippedResultsCounter = skippedResultsCounter;
	}

	private int getSkippedResultsCounter() {
		return skippedResultsCounter;
	}

	public void setUnpublishedResultsCounter(int unpublishedResultsCounter) {
		this.unpublishedResultsCounter = unpublishedResultsCounter;
	}

	private int getUnpublishedResultsCounter() {
		return unpublishedResultsCounter;
	}

	public void setDeletedResultsCounter(int deletedResultsCounter) {
		this.deletedResultsCounter = deletedResultsCounter;
	}

	private int getDeletedResultsCounter() {
		return deletedResultsCounter;
	}

	public void setDeletedSupported(boolean deletedSupported) {
		this.deletedSupported = deletedSupported;
	}

	private boolean isDeletedSupported() {
		return deletedSupported;
	}

	public void setSkippedSupported(boolean skippedSupported) {
		this.skippedSupported = skippedSupported;
	}

	private boolean isSkippedSupported() {
		return skippedSupported;
	}

	public void setUnpublishedSupported(boolean unpublishedSupported) {
		this.unpublishedSupported = unpublishedSupported;
	}

	private boolean isUnpublishedSupported() {
		return unpublishedSupported;
	}
}
