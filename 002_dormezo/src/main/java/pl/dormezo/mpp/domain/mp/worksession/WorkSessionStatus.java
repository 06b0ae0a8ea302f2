/*
 * Lifecycle states of a work session. Each constant stores a name string identical to its
 * identifier.
 */
package pl.dormezo.mpp.domain.mp.worksession;

public enum WorkSessionStatus {
    OPEN("OPEN"), REJECTED("REJECTED"), PUBLISHED("PUBLISHED");
    private String name;

    WorkSessionStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
