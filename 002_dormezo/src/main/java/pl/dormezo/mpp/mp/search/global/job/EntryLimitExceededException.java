/*
 * Package-private unchecked exception, with an optional message, for an exceeded entry limit.
 */
package pl.dormezo.mpp.mp.search.global.job;

class EntryLimitExceededException extends RuntimeException {

    EntryLimitExceededException() {
    }

    EntryLimitExceededException(String message) {
        super(message);
    }
}
