/*
 * Keeps the first bean of each key as the survivor. Every key adds its first bean to the unique
 * list, and the remaining beans of a repeated key go into the duplicates map. The kept first bean
 * is also recorded for each repeated key. All three collections are filled once by passFirst in
 * the constructor, after the field initializers have run.
 */
package pl.dormezo.mpp.util.ui.duplicates;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.utils.DuplicatesFinder;

/**
 * Duplicates finder that finds uniques beans with first bean of the duplicates and map of duplicates without first bean
 *
 */
public class DuplicatesFinderPassFirst<BEANT, KEYT> extends DuplicatesFinder<BEANT, KEYT> {

    public DuplicatesFinderPassFirst(List<BEANT> beans, String property) {
        super(beans, property);
        passFirst();
    }

    public DuplicatesFinderPassFirst(List<BEANT> beans, Function<BEANT, KEYT> keyFunction) {
        super(beans, keyFunction);
        passFirst();
    }

    /**
     * Container of passed beans with duplicates and first bean
     */
    private List<BEANT> uniquesWithFirst = new ArrayList<>();
    /**
     * Map of duplicates without first bean
     */
    private Map<KEYT, List<BEANT>> duplicatesWithoutFirst = new HashMap<>();
    private Map<KEYT, BEANT>       passedFirstDuplicates  = new HashMap<>();

    /**
     * For A→[b1,b2,b3] and B→[b4], the unique list becomes [b1,b4], duplicates becomes {A=[b2,b3]}
     * and the passed firsts become {A=b1}; B appears in neither map.
     */
    private void passFirst() {
        for (KEYT k : keysToBeans.keySet()) {
            ImmutableList<BEANT> value = keysToBeans.get(k);

            // A Guava multimap holds no key with an empty list, so get(0) always finds a bean.
            uniquesWithFirst.add(value.get(0));
            List<BEANT> withoutFirst = new ArrayList<>(value);
            withoutFirst.remove(0);

            if (!withoutFirst.isEmpty()) {
                passedFirstDuplicates.put(k, value.get(0));
                duplicatesWithoutFirst.put(k, withoutFirst);
            }
        }
    }

    @Override
    public List<BEANT> getUniqueBeans() {
        return uniquesWithFirst;
    }

    @Override
    public Map<KEYT, List<BEANT>> getDuplicates() {
        return duplicatesWithoutFirst;
    }

    public Map<KEYT, BEANT> getPassedFirstDuplicates() {
        return passedFirstDuplicates;
    }
}
