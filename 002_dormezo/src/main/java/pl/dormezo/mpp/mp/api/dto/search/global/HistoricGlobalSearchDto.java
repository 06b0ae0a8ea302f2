/*
 * Extends the search request with its recorded outcome: a per-category job status map, the result
 * entries and the date the search ran. Its builder inherits the base setters through the
 * self-typed parent. Its build runs the combined validation, so every reference field is non-null
 * once an instance exists.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;

/**
 * Equality uses the parent's equals and hashCode via callSuper, then adds the status map, the
 * entries and the date.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class HistoricGlobalSearchDto extends GlobalSearchDto {
    private Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping;
    private Collection<GlobalSearchEntryDto> entries;
    private Date searchDate;

    protected HistoricGlobalSearchDto(Builder builder) {
        super(builder);
        this.categoryToJobStatusMapping = builder.categoryToJobStatusMapping;
        this.entries = builder.entries;
        this.searchDate = builder.searchDate;
    }

    public static class Builder extends GlobalSearchDto.Builder<Builder> {
        private Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping;
        private Collection<GlobalSearchEntryDto> entries;
        private Date searchDate;

        public Builder jobStatuses(Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping){
            this.categoryToJobStatusMapping = categoryToJobStatusMapping;
            return this;
        }

        /**
         * Adds statuses one at a time and creates a HashMap on first use. If jobStatuses supplied
         * a map earlier, this puts entries into that caller's map. A later jobStatuses call
         * replaces anything added here.
         */
        public Builder jobStatus(GlobalSearchCategory category, JobStatusDto jobStatusDto){
            if (categoryToJobStatusMapping == null)
                categoryToJobStatusMapping = new HashMap<>();
            categoryToJobStatusMapping.put(category, jobStatusDto);
            return this;
        }

        public Builder entries(Collection<GlobalSearchEntryDto> entries){
            this.entries = entries;
            return this;
        }

        public Builder searchDate(Date date){
            this.searchDate = date;
            return this;
        }

        @Override
        public HistoricGlobalSearchDto build() {
            validate();
            return new HistoricGlobalSearchDto(this);
        }

        @Override
        public void validate(){
            super.validate();
            if (categoryToJobStatusMapping == null)
                throw new IllegalStateException("map with categories and its job statuses cannot be null!");
            if (entries == null)
                throw new IllegalStateException("entries collection cannot be null!");
            if (searchDate == null)
                throw new IllegalStateException("search date cannot be null!");
        }
    }

    @Override
    public String toString() {
        // Prints only the entry count rather than the entries themselves, so the output does not
        // grow with the result set.
        return "GlobalSearchHistoricDto{" +
                "searchPhrase='" + super.getSearchPhrase() + '\'' +
                ", likeSearch=" + super.isLikeSearch() +
                ", checkedCategoryToConfigurationMapping=" + super.getCheckedCategoryToConfigurationMapping() +
                ", categoryToJobStatusMapping=" + categoryToJobStatusMapping +
                ", entries=" + (entries != null ? entries.size() : 0) +
                ", searchDate=" + searchDate +
                '}';
    }
}
