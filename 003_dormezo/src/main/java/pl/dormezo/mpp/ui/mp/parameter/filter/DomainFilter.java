/*
 * Holds the tree node of a saved domain element, which FilterSerializator writes with type DOMAIN
 * and reads back. Jackson builds both classes through their annotated package-private
 * constructors, so the JSON member names must match the @JsonProperty names. The fields are final
 * and have no setters.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A saved domain element: the tree node the dashboard reopens in the domain tree.
 */
public final class DomainFilter {

    private final DomainNode domainNode;

    @JsonCreator
    DomainFilter(@JsonProperty("domainNode") DomainNode domainNode) {
        this.domainNode = domainNode;
    }

    public DomainNode getDomainNode() {
        return domainNode;
    }

    /**
     * What a domain element tree node is rebuilt from: its full path, id, caption and node path.
     */
    public static final class DomainNode {

        private final String fullPath;
        /**
         * Null when the tree node had no item id; FilterSerializator narrows any Number id to long
         * before storing it here.
         */
        private final Long id;
        private final String name;
        private final String nodePath;

        @JsonCreator
        DomainNode(@JsonProperty("fullPath") String fullPath, @JsonProperty("id") Long id,
                   @JsonProperty("name") String name, @JsonProperty("nodePath") String nodePath) {
            this.fullPath = fullPath;
            this.id = id;
            this.name = name;
            this.nodePath = nodePath;
        }

        public String getFullPath() {
            return fullPath;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNodePath() {
            return nodePath;
        }
    }
}
