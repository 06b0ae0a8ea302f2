/*
 * Splits beans grouped by key into two results, built once in the constructor from the
 * superclass's keysToBeans. Keys whose bean list passes moreThanOne go into a duplicates map with
 * all of their beans. The beans of every other key form the unique list.
 */
package pl.dormezo.mpp.util.ui.duplicates;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.utils.DuplicatesFinder;

/**
 * Implementation of {@link DuplicatesFinder} that finds uniques and duplicates (maps of duplicates)
 *
 */
public class DuplicatesFinderImpl<BEANT, KEYT> extends DuplicatesFinder<BEANT, KEYT> {

    private static final Logger log = LoggerFactory.getLogger(DuplicatesFinderImpl.class);

    public DuplicatesFinderImpl(List<BEANT> beans, final String property) {
        super(beans, property);
        extractDuplicates(keysToBeans);
    }

    public DuplicatesFinderImpl(List<BEANT> beans, Function<BEANT, KEYT> keyFunction) {
        super(beans, keyFunction);
        extractDuplicates(keysToBeans);
    }

    private void extractDuplicates(ImmutableListMultimap<KEYT, BEANT> propertiesToBeans) {
        duplicates = new HashMap<>();

        for (KEYT k : propertiesToBeans.keySet()) {
            ImmutableList<BEANT> beans = propertiesToBeans.get(k);
            if (moreThanOne.apply(beans)) {
                duplicates.put(k, beans);
            }
        }
        // A mutable copy is needed because the immutable multimap cannot drop keys. Removing the
        // duplicate keys through keySet leaves the unique beans in key order. For A→[b1,b2] and
        // B→[b3], when moreThanOne accepts A's list, duplicates is {A=[b1,b2]} and the unique list
        // is [b3].
        ArrayListMultimap<KEYT, BEANT> uniquesMulti = ArrayListMultimap.create(propertiesToBeans);
        uniquesMulti.keySet().removeAll(duplicates.keySet());
        uniqueBeans = new ArrayList<>(uniquesMulti.values());
    }

    /**
     * Container for unique beans
     */
    private List<BEANT> uniqueBeans;
    /**
     * Container for duplicated beans
     */
    private Map<KEYT, List<BEANT>> duplicates;

    @Override
    public List<BEANT> getUniqueBeans() {
        return uniqueBeans;
    }

    @Override
    public Map<KEYT, List<BEANT>> getDuplicates() {
        return duplicates;
    }

}
