/*
 * Spring Data repository for TestCaseBundle rows: lists bundles as TestDescriptor objects, finds
 * one by name and counts name matches.
 */
package pl.dormezo.mpp.dao.test;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.test.TestCaseBundle;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;

@Component
public interface TestCaseBundleRepository extends CrudRepository<TestCaseBundle, Integer> {

    /**
     * The RIGHT JOIN keeps every bundle, and p IS NULL then leaves only bundles that appear in no
     * TestCasePackage's testCases.
     */
    @Query("SELECT  new pl.dormezo.mpp.mp.api.dto.test.TestDescriptor(b.id, b.name, b.modifiedDate, b.modifiedBy) FROM TestCasePackage p RIGHT JOIN p.testCases b WHERE p IS NULL")
    List<TestDescriptor> findAvailable();

    TestCaseBundle findByName(String name);

    /**
     * Zero means no bundle uses this name yet.
     */
    @Query("SELECT count(d.id) FROM TestCaseBundle d where d.name=:name")
    long countByName(@Param("name") String name);

}
