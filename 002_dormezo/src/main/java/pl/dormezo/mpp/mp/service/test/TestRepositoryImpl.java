/*
 * Persists test cases as serialized text in named bundle entities, and groups of them as named
 * packages. Saving serializes each TestCase through ObjectReaderWriter and records the current
 * user. Loading deserializes the text and replaces attribute elements with new ones built from the
 * domain cache, keeping their expected values. Saving under an existing name overwrites that case,
 * or replaces all cases of that package.
 */
package pl.dormezo.mpp.mp.service.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.test.TestCaseBundleRepository;
import pl.dormezo.mpp.dao.test.TestCasePackageRepository;
import pl.dormezo.mpp.domain.mp.test.TestCaseBundle;
import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestElement;

/**
 * Test repository for simulation.
 * 
 */
@Service
public class TestRepositoryImpl implements TestRepository {

    @Autowired
    private TestCaseBundleRepository testCaseRepository;

    @Autowired
    private TestCasePackageRepository testCasePackageRepository;

    @Autowired
    private ObjectReaderWriter readerWriter;
    
    @Autowired
    private DomainCacheService dcService;

    @Override
    @Transactional(readOnly = true)
    public TestCase getTestCaseById(Integer id) {
        // The loaded case passes through readTestCase, so its attribute elements are rebuilt from
        // the domain cache.
        TestCaseBundle bundle = testCaseRepository.findOne(id);
        return readTestCase(bundle);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestDescriptor> getAvailableTestCases() {
        return testCaseRepository.findAvailable();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsTestCaseWithName(String name) {
        // Any count above zero means the name is taken.
        return testCaseRepository.countByName(name) > 0;
    }

    @Override
    @Transactional
    public void save(String name, TestCase test) {

        // Looks up by name first, so saving under an existing name updates that bundle in place
        // instead of adding a second one.
        TestCaseBundle bundle = testCaseRepository.findByName(name);
        if (bundle == null) {
            bundle = new TestCaseBundle();
        }
        writeTestDefinition(test, bundle);
        bundle.setName(name);
        bundle.setModifiedBy(LoginHelper.getCurrentUserName());
        testCaseRepository.save(bundle);
    }

    @Override
    @Transactional
    public void removeTestCase(Integer id) {
        testCaseRepository.delete(id);
    }

    /**
     * Replacements are gathered by element position during the loop and applied afterwards, so the
     * element list is not changed while it is iterated; elements without a replacement stay as
     * deserialized.
     */
    private TestCase readTestCase(TestCaseBundle bundle) {
        String content = bundle.getContent();

        TestCase testCase = readerWriter.read(TestCase.class, content);

        Map<Integer, TestElement> elementsToSwitch = new HashMap<Integer, TestElement>();

        int i = 0;
        // Reload attribute elements from the domain cache
        for (TestElement element : testCase.getTestElements()) {
            optionallyReloadAttribute(element, elementsToSwitch, i++);
        }

        if (elementsToSwitch.isEmpty() == false) {
            for (Map.Entry<Integer, TestElement> element : elementsToSwitch.entrySet()) {
                testCase.getTestElements().set(element.getKey(), element.getValue());
            }
        }

        return testCase;
    }

    private void optionallyReloadAttribute(TestElement testElement,
            Map<Integer, TestElement> elementsLoaded, int index) {
        // Only elements whose id starts with "attr" are considered, and the attribute is looked up
        // by the element name.
        if (testElement.getId().startsWith("attr")) {
            HyperonDomainAttribute attribute = dcService.findAttribute(testElement.getName());
            
            // attribute no longer found in the domain, so the element is kept as it is
            if (attribute == null) {
                return;
            }

            // Only the expected value is carried over from the stored element; the rest comes from
            // the current attribute.
            TestElement newElement = new TestElement.AttributeTestElement(attribute, testElement.getName());
            
            newElement.setExpectedValue(testElement.getExpectedValue());
            
            elementsLoaded.put(index, newElement);
        }
    }

    private void writeTestDefinition(TestCase test, TestCaseBundle bundle) {
        String content = readerWriter.write(test);
        bundle.setContent(content);
    }

    @Override
    @Transactional
    public void save(String name, List<TestCase> tests) {

        // For an existing package, its current bundles are deleted and detached before new bundles
        // are built from the given list. For example, a package holding three cases and saved with
        // two ends up with the two new ones.
        TestCasePackage pckg = testCasePackageRepository.findByName(name);
        if (pckg == null) {
            pckg = new TestCasePackage();
        } else {
            testCaseRepository.delete(pckg.getTestCases());
        }
        pckg.removeAllTestCaseBundles();
        for (TestCase test : tests) {
            TestCaseBundle bundle = new TestCaseBundle();
            writeTestDefinition(test, bundle);
            // Each bundle takes its name from the test case itself, not from the package name.
            bundle.setName(test.getName());
            bundle.setModifiedBy(LoginHelper.getCurrentUserName());
            pckg.addTestCaseBundle(bundle);
        }
        // The bundles are saved before the package that refers to them.
        testCaseRepository.save(pckg.getTestCases());
        pckg.setName(name);
        pckg.setModifiedBy(LoginHelper.getCurrentUserName());
        testCasePackageRepository.save(pckg);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestDescriptor> getAvailableTestPackages() {
        return testCasePackageRepository.findAvailable();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsTestPackageWithName(String name) {
        return testCasePackageRepository.countByName(name) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCase> getTestPackageById(Integer id) {
        // Each bundle is read through readTestCase, in the order the package returns them, so
        // attribute reloading applies to every case.
        TestCasePackage pckg = testCasePackageRepository.findOne(id);
        List<TestCase> testCases = new ArrayList<TestCase>();
        List<TestCaseBundle> bundles = pckg.getTestCases();
        for (TestCaseBundle bundle : bundles) {
            testCases.add(readTestCase(bundle));
        }
        return testCases;
    }

    @Override
    public void removeTestPackage(Integer id) {
        testCasePackageRepository.delete(id);
    }
}
