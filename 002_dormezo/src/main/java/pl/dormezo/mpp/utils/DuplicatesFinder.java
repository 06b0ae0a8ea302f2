package pl.dormezo.mpp.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store Beans and find duplicates.
 *
 * @param <BEANT> beans type
 * @param <KEYT> grouping/find duplicates key type
 */
public abstract class DuplicatesFinder<BEANT, KEYT> {

    private static final Logger log = LoggerFactory.getLogger(DuplicatesFinder.class);

    /**
     * beany z duplikatami zgrupowane po identyfikatorze(kluczu))
     */
    protected final ImmutableListMultimap<KEYT, BEANT> keysToBeans;

    /**
     * Method return property of given bean.
     *
     * @param bean the bean
     * @param property the property name
     */
    public static <BEANT,PROPT> PROPT getValue(BEANT bean, String property) {
        try {
            // The cast is unchecked, so a wrong PROPT shows up later as ClassCastException at the
            // caller.
            return (PROPT) PropertyUtils.getProperty(bean, property);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            String msg = MessageFormat.format("error reading property {0} " +
                    "from bean {1} of class {2}", property, bean,
                    ClassUtils.getShortClassName(bean, "null"));
            log.error(msg, e);
            throw new IllegalArgumentException(msg, e);
        }
    }

    private String property = null;

    /**
     * grupuje beany po kluczu wyliczonym przez keyFunction
     *
     * @param beans
     * @param keyFunction
     */
    public DuplicatesFinder(List<BEANT> beans, Function<BEANT, KEYT> keyFunction) {
        // Guava's index keeps input order within each key and throws NullPointerException if a
        // bean or a computed key is null.
        keysToBeans= Multimaps.index(beans, keyFunction);
    }

    public DuplicatesFinder(List<BEANT> beans, String property) {
        // Must come before indexing: getPropertyValue reads this field when applied. The field is
        // null while initialisers run.
        this.property=property;
        keysToBeans = Multimaps.index(beans, getPropertyValue);
    }

    /**
     * @return kolekcja beanow bez zadnych zduplikowanych (pierwze beany wsrod duplikatów)
     */
    public abstract List<BEANT> getUniqueBeans();

    /**
     * mapa identyfikatorow (w tym computed) do kolekcji duplikatow
     *
     * @return jeśli brak duplikatow zwraca pusta mapa
     */
    public abstract Map<KEYT, List<BEANT>> getDuplicates ();

    /**
     * Zwraca liczbę duplikatów.
     * @return the int
     */
    public int getDuplicatesCount (){
        // Counts every bean in each duplicate list, the first one included, e.g. a key with 3
        // beans adds 3.
        int sum = 0;
        for(Collection<BEANT> bs : getDuplicates().values())
            sum+=bs.size();
        return sum;
    }

    /**
     * kolekcja ze wiecej niz jednym enrty
     */
    protected static final Predicate< Collection<?> > moreThanOne = new Predicate< Collection<?> >() {
        @Override
        public boolean apply(Collection<?> input) {
            // A key is a duplicate only if it groups two or more beans.
            return input.size()>1;
        }
    };

    /**
     * Wyciaga z bena value po property podanym w konstruktorze
     */
    protected final Function<BEANT, KEYT>
            getPropertyValue = new Function<BEANT, KEYT>() {
        @Override
        public KEYT apply(BEANT input) {
            return getValue( input, property);
        }
    };

}
