/*
 * Abstract chain element that lets through only the first user for each value of a named property
 * and consumes later users with the same value. Its getImportResults builds one ERROR status per
 * repeated value, using the first kept user and the number dropped. Subclasses supply the property
 * name and the message; the email variant lets users without an email pass untouched.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.utils.DuplicatesFinder;
import pl.dormezo.mpp.utils.Messages;

/**
 * Filtr filtruje kolejne przekazywane powiel symetriu, filtruje bazuj¹c
 * na w³asnoœci
 *
 * @param <PROPT> typ wartoœci, na podstawie której
 */
public abstract class RemoveDuplicatesElement<PROPT> extends UsersImportChain.UserImportChainElement {

    /**
     * Property name handed to DuplicatesFinder.getValue to get the comparison value from each
     * user.
     */
    final String property;

    /**
     * Never cleared, so the first user seen for a value wins for the life of the chain.
     */
    Map<PROPT, SystemUser> firstOccurrences = new HashMap<>();

    /**
     * Rejected duplicates grouped by property value; their count is reported for each value.
     */
    Multimap<PROPT, SystemUser> rejectedDuplicates = ArrayListMultimap.create();

    /**
     * @param property nazwa property parsowanego obiektu.
     */
    protected RemoveDuplicatesElement(String property) {
        this.property = property;
    }

    @Override
    protected SystemUser process(SystemUser input) {
        // HashMap keys allow null, so users whose value is null compare equal to each other here.
        PROPT propertyValue = DuplicatesFinder.getValue(input, property);

        // Example: logins a, b, a, a pass a and b, and the two later a rows are consumed and
        // stored under a.
        if (firstOccurrences.containsKey(propertyValue)) {
            rejectedDuplicates.put(propertyValue, input);
            return null;
        } else {
            firstOccurrences.put(propertyValue, input);
            return input;
        }
    }

    @Override
    public List<ImportStatus.FileImportStatus> getImportResults() {

        // Guava's transform is lazy, so the result is copied into a list and apply runs once per
        // repeated value, not on every iteration.
        Iterable<ImportStatus.FileImportStatus> ret =
                Iterables.transform(rejectedDuplicates.asMap().entrySet(), new Function<Map.Entry<PROPT, Collection<SystemUser>>, ImportStatus.FileImportStatus>() {
                    @Override
                    public ImportStatus.FileImportStatus apply(Map.Entry<PROPT, Collection<SystemUser>> input) {
                        PROPT key = input.getKey();
                        SystemUser firstOccurrence = firstOccurrences.get(key);
                        int duplicatesCount = input.getValue().size();
                        return new ImportStatus.FileImportStatus(Messages.message("settings.users.export.usersSheet"),
                                getResultMessage(key, firstOccurrence, duplicatesCount),
                                false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                                ImportStatus.FileImportStatus.Status.ERROR);
                    }

                });
        //return as list please...
        return Lists.newArrayList(ret);
    }

    /**
     * Gets the repeated value, the user that was kept for it, and how many later users were
     * dropped.
     */
    protected abstract String getResultMessage(PROPT key, SystemUser firstOccurrence, int duplicatesCount);

    /**
     * Usuwa duplikaty loginów
     */
    public static class RemoveDuplicateLogins extends RemoveDuplicatesElement<String> {

        public RemoveDuplicateLogins() {
            // Compares users by their login property.
            super("login");
        }

        @Override
        protected String getResultMessage(String login, SystemUser passedFirst, int duplicatesDropped) {
            // The message receives the login, the kept user and the number of dropped users.
            return Messages.message("settings.users.import.loginDuplicates", login, passedFirst, duplicatesDropped);
        }
    }

    /**
     * Usuwa duplikaty adresow e-mail
     */
    public static class RemoveDuplicateEmails extends RemoveDuplicatesElement<String> {

        public RemoveDuplicateEmails() {
            // Compares users by their email property.
            super("email");
        }

        /**
         * Rows without an email are not duplicates of each other.
         */
        @Override
        protected SystemUser process(SystemUser input) {
            return input.getEmail() == null || input.getEmail().isEmpty() ? input : super.process(input);
        }

        @Override
        protected String getResultMessage(String login, SystemUser passedFirst, int duplicatesDropped) {
            // The first argument carries the repeated email value, despite its parameter name.
            return Messages.message("settings.users.import.emailDuplicates", login, passedFirst, duplicatesDropped);
        }
    }

}
