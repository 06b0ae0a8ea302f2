/*
 * Persistent package holding an ordered list of test case bundles; the list is created lazily by
 * either mutating method.
 */
package pl.dormezo.mpp.domain.mp.test;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

@Entity
public class TestCasePackage extends BaseTestEntity {

    /**
     * Cascade ALL saves and deletes bundles together with the package, and packageIdx stores each
     * bundle's list position so the order survives a reload.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "packageId")
    @OrderColumn(name = "packageIdx")
    private List<TestCaseBundle> testCases;

    public TestCasePackage() {
    }

    /**
     * May return null on a new instance before addTestCaseBundle or removeAllTestCaseBundles has
     * been called.
     */
    public List<TestCaseBundle> getTestCases() {
        return testCases;
    }

    public void addTestCaseBundle(TestCaseBundle testCaseBundle) {
        if (testCases == null)
            testCases = new ArrayList<>();

        testCases.add(testCaseBundle);
    }

    public void removeAllTestCaseBundles() {
        if (testCases == null)
            testCases = new ArrayList<>();

        testCases.clear();
    }
}
