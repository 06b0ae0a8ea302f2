/*
 * Sorts categories into lists shown as already selected or still to add, by counting how many
 * versions each category occurs in. The caller fixes the active-view version count in the
 * constructor and calls incrementInOtherVersions once per searched version. It then passes each
 * version's categories to the two add methods, sets the full category list, runs preapareAllList
 * once and reads the four getters.
 */
package pl.dormezo.mpp.mp.api.dto.category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoriesManagerDto {

    /**
     * Orders by category name; a null name throws NullPointerException.
     */
    private final class CategoryByCode implements Comparator<CategoryDto> {
        @Override
        public int compare(CategoryDto o1, CategoryDto o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    // ilość wersji w aktywnej w której wystepuje dana kategoria
    private final int inActiveView;
    // ilość wyszukiwanych wersji
    private int inOtherVersions;

    /**
     * Per-category occurrence counts, keyed by the CategoryDto objects passed to the add methods.
     */
    private Map<CategoryDto, Integer> catInActiveView = new HashMap<>();
    private Map<CategoryDto, Integer> catInOtherVersions = new HashMap<>();

    // wszystkie kategorie dla systemu
    private List<CategoryDto> allCategories;
    // kategorie wymagajace dodania, bez zaznaczenia dla wszystkich wersji
    private List<CategoryDto> toAddWithoutRegions = new ArrayList<>();
    // kategorie wybrane, wymagajace dodania, bez zaznaczenia dla wszystkich wersji
    private List<CategoryDto> selectedWithoutRegions = new ArrayList<>();
    // kategorie wymagajace dodania w wybranych regionach
    private List<CategoryDto> toAddForRegions = new ArrayList<>();
    // kategorie wybrane, wymagajace dodania,  w wybranych regionach
    private List<CategoryDto> selectedForRegions = new ArrayList<>();

    public CategoriesManagerDto(int inActiveView) {
        this.inActiveView = inActiveView;
    }

    public void incrementInOtherVersions() {
        inOtherVersions++;
    }

    /**
     * A null list is ignored; every occurrence adds one, so a category listed twice in the same
     * list counts twice.
     */
    public void addCategoryInActiveView(List<CategoryDto> categories) {
        if(categories == null) {
            return;
        }
        for(CategoryDto cat : categories) {
            Integer sum = catInActiveView.get(cat);
            if (sum == null) {
                sum = 0;
            }
            sum++;
            catInActiveView.put(cat, sum);
        }
    }

    public void addCategoryInOtherVersions(List<CategoryDto> categories) {
        if(categories == null) {
            return;
        }
        for(CategoryDto cat : categories) {
            Integer sum = catInOtherVersions.get(cat);
            if (sum == null) {
                sum = 0;
            }
            sum++;
            catInOtherVersions.put(cat, sum);
        }
    }

    public void setAllCategories(List<CategoryDto> allCategories) {
        this.allCategories = allCategories;
    }

    /**
     * Needs setAllCategories first, since a null list throws. Results are appended without
     * clearing, so a second run adds every category again.
     */
    public void preapareAllList() {
        for(CategoryDto categoryDto : allCategories) {
            Integer withoutRegion = catInActiveView.get(categoryDto);
            Integer forRegion = catInOtherVersions.get(categoryDto);

            boolean toSelect = false;

            if (withoutRegion != null) {
                // The Integer is unboxed, so values are compared. With inActiveView 3, a count of
                // 3 selects the category, while a count of 2 or no count sends it to
                // toAddWithoutRegions.
                if (withoutRegion == inActiveView) {
                    selectedWithoutRegions.add(categoryDto);
                    toSelect = true;
                } else {
                    toAddWithoutRegions.add(categoryDto);
                }
            } else {
                toAddWithoutRegions.add(categoryDto);
            }

            if (forRegion != null) {
                // A category is selected for regions only if it was also selected above and its
                // count equals inOtherVersions. With inOtherVersions 2 and a count of 2 but an
                // active count of 1, it goes to toAddForRegions.
                boolean toSelectInregion = forRegion == inOtherVersions;
                if(toSelect && toSelectInregion) {
                    selectedForRegions.add(categoryDto);
                } else {
                    toAddForRegions.add(categoryDto);
                }
            } else {
                toAddForRegions.add(categoryDto);
            }
        }
    }

    /**
     * Each getter sorts the internal list in place by name and returns that same list, so changes
     * made by the caller affect the manager.
     */
    public List<CategoryDto> getToAddWithoutRegions() {
        Collections.sort(toAddWithoutRegions, new CategoryByCode());
        return toAddWithoutRegions;
    }

    public List<CategoryDto> getSelectedWithoutRegions() {
        Collections.sort(selectedWithoutRegions, new CategoryByCode());
        return selectedWithoutRegions;
    }

    public List<CategoryDto> getToAddForRegions() {
        Collections.sort(toAddForRegions, new CategoryByCode());
        return toAddForRegions;
    }

    public List<CategoryDto> getSelectedForRegions() {
        Collections.sort(selectedForRegions, new CategoryByCode());
        return selectedForRegions;
    }
}
