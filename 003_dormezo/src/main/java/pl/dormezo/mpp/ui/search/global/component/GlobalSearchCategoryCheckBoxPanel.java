package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.search.global.JobStatus;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;

/**
 * One column per GlobalSearchCategory, each holding a job status icon, the category checkbox and
 * the checkboxes of that category's elements. The constructor puts every enum value into
 * categoryToComponentsMapping, so lookups by any category succeed; a null category fails with
 * NullPointerException.
 */
public class GlobalSearchCategoryCheckBoxPanel extends CustomComponent {

    private transient Map<GlobalSearchCategory, RowComponentsHolder> categoryToComponentsMapping = new HashMap<>();

    /**
     * Constructor of section checking {@link GlobalSearchCategory} and appropriate {@link GlobalSearchElement}
     *
     * @param checkedCategories set checked {@link GlobalSearchCategory}
     */
    public GlobalSearchCategoryCheckBoxPanel(Set<GlobalSearchCategory> checkedCategories) {
        setHeightUndefined();
        var rootLayout = createRootLayout();
        for (var category : GlobalSearchCategory.values()) {
            createCategorySection(rootLayout, category, checkedCategories.contains(category));
        }
        setCompositionRoot(rootLayout);
    }

    private HorizontalLayout createRootLayout() {
        var mainLayout = new HorizontalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setWidth(100f, Unit.PERCENTAGE);
        return mainLayout;
    }

    private void createCategorySection(HorizontalLayout mainLayout, GlobalSearchCategory category, boolean value) {
        var categorySectionLayout = createCategorySectionLayout();
        var rowLayout = createRowLayout();
        var jobStatusIcon = createJobStatusIcon();
        rowLayout.addComponent(jobStatusIcon);
        rowLayout.setComponentAlignment(jobStatusIcon, Alignment.MIDDLE_LEFT);
        // createCategoryCheckBox sets the initial value before the listener below is attached. A
        // category that starts checked therefore checks none of its elements, and its icon keeps
        // the layout's default visibility.
        var categoryCheckBox = createCategoryCheckBox(category, value);
        rowLayout.addComponent(categoryCheckBox);
        rowLayout.setExpandRatio(categoryCheckBox, 1.0f);
        rowLayout.setComponentAlignment(categoryCheckBox, Alignment.MIDDLE_LEFT);
        categorySectionLayout.addComponent(rowLayout);
        var group = new GlobalSearchElementCheckBoxGroup(categoryCheckBox, category);
        categorySectionLayout.addComponent(group);
        categoryCheckBox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                // A non-null data flag is set by the element group just before it checks this
                // category because one element was checked. In that case only the flag is cleared,
                // so the other elements stay unchecked. Otherwise a change made by the user or by
                // setCategoryValue checks or unchecks every element of the category.
                if (categoryCheckBox.getData() == null) {
                    group.setAllElementsValue(categoryCheckBox.getValue());
                } else {
                    categoryCheckBox.setData(null);
                }
                // The icon follows the checkbox on every change, including changes caused by the
                // element group.
                jobStatusIcon.setVisible(categoryCheckBox.getValue());
            }
        });

        categoryToComponentsMapping.put(category, new RowComponentsHolder(categoryCheckBox, group, jobStatusIcon));
        mainLayout.addComponent(categorySectionLayout);
    }

    private VerticalLayout createCategorySectionLayout() {
        var categoryPanelLayout = new VerticalLayout();
        categoryPanelLayout.setWidth(100, Unit.PERCENTAGE);
        return categoryPanelLayout;
    }

    private HorizontalLayout createRowLayout() {
        var rowLayout = new HorizontalLayout();
        rowLayout.setWidth(100, Unit.PERCENTAGE);
        rowLayout.setHeight(30, Unit.PIXELS);
        return rowLayout;
    }

    private JobStatusIcon createJobStatusIcon() {
        var jobStatusIcon = new JobStatusIcon(JobStatus.BLANK);
        jobStatusIcon.setStyleName("global-search-job-icon");
        return jobStatusIcon;
    }

    private CheckBox createCategoryCheckBox(GlobalSearchCategory category, boolean value) {
        var categoryCheckBox = new CheckBox(Messages.message("global.search.category." + category.toString().toLowerCase()));
        categoryCheckBox.setWidth(100f, Unit.PERCENTAGE);
        categoryCheckBox.setValue(value);
        return categoryCheckBox;
    }

    /**
     * Returns checked {@link GlobalSearchCategory} and theirs checked {@link GlobalSearchElement}
     *
     * @return checked {@link GlobalSearchCategory} and theirs checked {@link GlobalSearchElement}
     */
    public Map<GlobalSearchCategory, Collection<GlobalSearchElement>> getCheckedCategoriesWithCheckedElements() {
        var map = new HashMap<GlobalSearchCategory, Collection<GlobalSearchElement>>();
        // Unchecked categories are left out. A checked category with no checked elements maps to
        // an empty collection.
        for (var category : getCheckedCategories()) {
            map.put(category, getCheckedElements(category));
        }
        return map;
    }

    /**
     * Returns checked {@link GlobalSearchCategory}
     *
     * @return checked {@link GlobalSearchCategory}
     */
    public Collection<GlobalSearchCategory> getCheckedCategories() {
        var checkedCategories = new ArrayList<GlobalSearchCategory>();
        for (var category : GlobalSearchCategory.values()) {
            var categoryCheckBox = categoryToComponentsMapping.get(category).categoryCheckBox;
            if (categoryCheckBox.getValue()) {
                checkedCategories.add(category);
            }
        }
        return checkedCategories;
    }

    /**
     * Returns checked {@link GlobalSearchElement} of given category
     *
     * @param category {@link GlobalSearchCategory} for which {@link GlobalSearchElement} are returned
     * @return checked {@link GlobalSearchElement} of given category
     */
    public Collection<GlobalSearchElement> getCheckedElements(GlobalSearchCategory category) {
        return categoryToComponentsMapping.get(category).elementCheckBoxGroup.getCheckedElements();
    }

    /**
     * Marks all categories (and also {@link GlobalSearchElement}) as not checked
     */
    public void resetAllCategories() {
        // Through the listener, unchecking a category also unchecks its elements and resets their
        // additional config.
        setCategoriesValue(Arrays.asList(GlobalSearchCategory.values()), false);
    }

    /**
     * Marks given categories as checked
     *
     * @param categories set categories to check
     */
    public void markCategoriesAsChecked(Collection<GlobalSearchCategory> categories) {
        // The data flag is null here, so the listener also checks every element of each category.
        // Use markElementsAsChecked to check single elements instead.
        setCategoriesValue(categories, true);
    }

    /**
     * Uncheck given category
     *
     * @param category category to uncheck
     */
    public void markCategoryAsUnchecked(GlobalSearchCategory category) {
        setCategoryValue(category, false);
    }

    private void setCategoriesValue(Collection<GlobalSearchCategory> categories, boolean value) {
        for (var category : categories) {
            setCategoryValue(category, value);
        }
    }

    private void setCategoryValue(GlobalSearchCategory category, boolean value) {
        categoryToComponentsMapping.get(category).categoryCheckBox.setValue(value);
    }

    /**
     * Marks given elements of given category as checked
     *
     * @param category {@link GlobalSearchCategory} of given {@link GlobalSearchElement} elements
     * @param elements set of {@link GlobalSearchElement} to check
     */
    public void markElementsAsChecked(GlobalSearchCategory category, Collection<GlobalSearchElement> elements) {
        for (var element : elements) {
            setElementValue(category, element, true);
        }
    }

    private void setElementValue(GlobalSearchCategory category, GlobalSearchElement element, boolean value) {
        categoryToComponentsMapping.get(category).elementCheckBoxGroup.setElementValue(element, value);
    }

    /**
     * Return map of additional config where key is {@link CategoryConfiguration.AdditionalConfigKey} and values are additional search element configuration element values
     *
     * @param category category of give element
     * @param element  element from given category
     * @return map of additional config where key is {@link CategoryConfiguration.AdditionalConfigKey} and values are additional search element configuration element values
     */
    public Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues(
            GlobalSearchCategory category,
            GlobalSearchElement element) {
        return categoryToComponentsMapping.get(category).elementCheckBoxGroup.getAdditionalConfigValues(element);
    }

    /**
     * Return map of additional config where key is {@link GlobalSearchElement} and values are maps where key is {@link CategoryConfiguration.AdditionalConfigKey}
     * and values are additional search element configuration element values
     *
     * @return map of additional config where key is {@link GlobalSearchElement} and values are maps where key is {@link CategoryConfiguration.AdditionalConfigKey}
     * and values are additional search element configuration element values
     */
    public Map<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>> getCheckedElementsAdditionalConfig() {
        var elementToAdditionalConfigMapping = new HashMap<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>>();
        for (var entry : getCheckedCategoriesWithCheckedElements().entrySet()) {
            for (var checkedElement : entry.getValue()) {
                var additionalConfigMapping = getAdditionalConfigValues(entry.getKey(), checkedElement);
                // Elements without an additional config component return an empty map and are
                // skipped. The result can be empty even when elements are checked.
                if (!additionalConfigMapping.isEmpty()) {
                    elementToAdditionalConfigMapping.put(checkedElement, additionalConfigMapping);
                }
            }
        }
        return elementToAdditionalConfigMapping;
    }

    /**
     * Setting values to additional search element configuration element
     *
     * @param category                {@link GlobalSearchCategory} of element
     * @param element                 {@link GlobalSearchElement} to set additional config
     * @param additionalConfigValues  values matching to {@link CategoryConfiguration.AdditionalConfigKey}
     */
    public void setElementAdditionalConfigValues(GlobalSearchCategory category, GlobalSearchElement element,
                                                 Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigValues) {
        categoryToComponentsMapping.get(category).elementCheckBoxGroup.setAdditionalConfigValues(element,additionalConfigValues);
    }

    /**
     * Delegating job status with given category as {@link GlobalSearchCategoryCheckBoxPanel#setJobStatus(GlobalSearchCategory, JobStatus, String)}
     */
    public void endJob(GlobalSearchCategory category, JobStatus jobStatus, String description) {
        // Same effect as the three-argument setJobStatus.
        setJobStatus(category, jobStatus, description);
    }

    /**
     * Returns {@link Map} of {@link JobStatusDto} job statuses where keys are {@link GlobalSearchCategory}
     *
     * @return {@link Map} of {@link JobStatusDto} job statuses where keys are {@link GlobalSearchCategory}
     */
    public Map<GlobalSearchCategory, JobStatusDto> getJobStatuses() {
        var categoryToJobStatuesMapping = new HashMap<GlobalSearchCategory, JobStatusDto>();
        // Covers every category, including unchecked ones, so the map always has one entry per
        // enum value.
        for (var category : GlobalSearchCategory.values()) {
            categoryToJobStatuesMapping.put(category, getJobStatus(category));
        }
        return categoryToJobStatuesMapping;
    }

    /**
     * Get current job status of given category
     *
     * @param category {@link GlobalSearchCategory} for which job status is returned
     * @return Job status of given category
     */
    public JobStatusDto getJobStatus(GlobalSearchCategory category) {
        return categoryToComponentsMapping.get(category).jobStatus.getCurrentJobStatusDto();
    }

    /**
     * Sets all job icons to {@link JobStatus#BLANK} state
     */
    public void resetJobStatusIcons() {
        for (var category : GlobalSearchCategory.values()) {
            setJobStatus(category, JobStatus.BLANK);
        }
    }

    /**
     * Sets given job status and description to given category job icon
     *
     * @param category    category for which job status is set
     * @param jobStatus   {@link JobStatus} of the job
     * @param description job description
     */
    public void setJobStatus(GlobalSearchCategory category, JobStatus jobStatus, String description) {
        categoryToComponentsMapping.get(category).jobStatus.setJobStatus(jobStatus, description);
    }

    /**
     * Sets given job status to given category job icon
     *
     * @param category  category for which job status is set
     * @param jobStatus {@link JobStatus} of the job
     */
    public void setJobStatus(GlobalSearchCategory category, JobStatus jobStatus) {
        categoryToComponentsMapping.get(category).jobStatus.setJobStatus(jobStatus);
    }

    private class RowComponentsHolder {

        private CheckBox categoryCheckBox;
        private GlobalSearchElementCheckBoxGroup elementCheckBoxGroup;
        private JobStatusIcon jobStatus;

        RowComponentsHolder(CheckBox categoryCheckBox, GlobalSearchElementCheckBoxGroup elementCheckBoxGroup, JobStatusIcon jobStatus) {
            this.categoryCheckBox = categoryCheckBox;
            this.elementCheckBoxGroup = elementCheckBoxGroup;
            this.jobStatus = jobStatus;
        }

        /**
         * Compares the three components. The constructor is only given the non-null components
         * built in createCategorySection, so no null checks are made.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RowComponentsHolder that = (RowComponentsHolder) o;

            if (!categoryCheckBox.equals(that.categoryCheckBox)) return false;
            if (!elementCheckBoxGroup.equals(that.elementCheckBoxGroup)) return false;
            return jobStatus.equals(that.jobStatus);

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination of the three component hashes, consistent with
            // equals.
            int result = categoryCheckBox.hashCode();
            result = 31 * result + elementCheckBoxGroup.hashCode();
            result = 31 * result + jobStatus.hashCode();
            return result;
        }
    }
}
