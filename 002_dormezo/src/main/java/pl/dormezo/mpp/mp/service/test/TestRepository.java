package pl.dormezo.mpp.mp.service.test;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.test.TestCase;

/**
 * Test repository access.
 * 
 */
public interface TestRepository {

    /**
     * @return list of the available test cases
     */
    List<TestDescriptor> getAvailableTestCases();

    /**
     * Checks whether test case with such name exists in database
     */
    boolean existsTestCaseWithName(String name);

    /**
     * Returns selected test case by Id
     * 
     * @param id test case Id
     * @return test case with given Id
     */
    TestCase getTestCaseById(Integer id);


    /**
     * Stores the case under the given name. Content already stored under that name is overwritten.
     */
    void save(String name, TestCase scenario);

    void removeTestCase(Integer caseId);

    /**
     * @return list of the available test packages
     */
    List<TestDescriptor> getAvailableTestPackages();

    /**
     * Checks whether test package with such name exists in database
     */
    boolean existsTestPackageWithName(String name);

    /**
     * Returns all test cases from selected test package by Id
     * 
     * @param id test package Id
     * @return test cases of the package with given Id
     */
    List<TestCase> getTestPackageById(Integer id);
    
    /**
     * Replaces the whole content of the package with that name with these cases. Each case is
     * stored under its own name.
     */
    void save(String name, List<TestCase> scenarios);

    void removeTestPackage(Integer packageId);
}
