/*
 * Builds an immutable SQL ORDER BY fragment for parameter entry rows. A ParameterEntryOrderBuilder
 * starts an Ordered chain with byLevel or byId. Each call records a column as ascending in
 * first-insertion order, descending() flips the column touched most recently, and build() joins
 * the columns into the clause. ParameterEntryOrder holds that text, and its toString returns it to
 * be appended to a query.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParameterEntryOrder {

    /**
     * Is either empty or starts with " order by ". Equality and hashing depend on this text alone.
     */
    private final String orderByClause;

    private ParameterEntryOrder(@NotNull String orderByClause) {
        this.orderByClause = orderByClause;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParameterEntryOrder that = (ParameterEntryOrder) o;
        return Objects.equals(orderByClause, that.orderByClause);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderByClause);
    }

    @Override
    public String toString() {
        return orderByClause;
    }

    public static class ParameterEntryOrderBuilder {

        private static final Logger LOG = LoggerFactory.getLogger(ParameterEntryOrderBuilder.class);

        /**
         * Levels 1 to 7 map to columns LEVEL1 to LEVEL7, and byLevel throws
         * IndexOutOfBoundsException for any other value.
         */
        public static final int LAST_ORDERED_LEVEL = 7;

        public Ordered byLevel(int level) {
            return new Ordered().byLevel(level);
        }

        public Ordered byId() {
            return new Ordered().byId();
        }

        /**
         * With no column chosen the clause is empty, so appending it leaves a query unordered.
         */
        public ParameterEntryOrder build() {
            return new ParameterEntryOrder("");
        }

        public class Ordered {

            private static final int SORT_ASC = 1;
            private static final int SORT_DESC = -1;

            /**
             * Key 0 stands for the ID column, and since levels start at 1 the keys never collide.
             */
            private static final int BY_ID_KEY = 0;

            /**
             * Maps column key to direction. Repeating byLevel or byId for a key keeps its first
             * position but resets it to ascending.
             */
            private Map<Integer, Integer> sortDirectionsByColumn;

            /**
             * Key that descending() applies to. It is set by every byLevel and byId call, so
             * descending() affects only the latest one.
             */
            private int lastModified;

            private Ordered() {
                sortDirectionsByColumn = new LinkedHashMap<>();
            }

            public Ordered byLevel(int level) {
                if (level < 1 || level > LAST_ORDERED_LEVEL) {
                    LOG.error("Attempt to construct parameter entry ordering clause for level {} - supported levels are 1 ... {}", level, LAST_ORDERED_LEVEL);
                    throw new IndexOutOfBoundsException("Parameters can be ordered by levels from 1 to " + LAST_ORDERED_LEVEL);
                }
                sortDirectionsByColumn.put(level, SORT_ASC);
                lastModified = level;
                return this;
            }

            public Ordered byId() {
                sortDirectionsByColumn.put(BY_ID_KEY, SORT_ASC);
                lastModified = BY_ID_KEY;
                return this;
            }

            public Ordered descending() {
                sortDirectionsByColumn.put(lastModified, SORT_DESC);
                return this;
            }

            public ParameterEntryOrder build() {
                return new ParameterEntryOrder(getOrderByClause());
            }

            private String getOrderByClause() {
                // Example: byLevel(2).byId().descending() yields " order by LEVEL2, ID desc".
                return sortDirectionsByColumn.keySet()
                        .stream()
                        .map(this::getOrderingClause)
                        .collect(Collectors.joining(", ", " order by ", ""));
            }

            /**
             * Key 0 renders as ID and key n renders as LEVELn. Only SORT_DESC adds a suffix,
             * because ascending is the SQL default.
             */
            private String getOrderingClause(int i) {
                final StringBuilder sb = new StringBuilder();
                if (i == BY_ID_KEY) {
                    sb.append("ID");
                } else {
                    sb.append("LEVEL")
                            .append(i);
                }
                if (sortDirectionsByColumn.get(i) == SORT_DESC) {
                    sb.append(" desc");
                }
                return sb.toString();
            }
        }
    }
}
