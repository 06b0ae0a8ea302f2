/*
 * Spring Data repository for TestCasePackage rows: lists all packages as TestDescriptor objects,
 * finds one by name and counts name matches.
 */
package pl.dormezo.mpp.dao.test;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;

@Component
public interface TestCasePackageRepository extends CrudRepository<TestCasePackage, Integer> {

    /**
     * Unlike the bundle listing, this returns every package with no filter, projecting id, name,
     * modifiedDate and modifiedBy.
     */
    @Query("SELECT  new pl.dormezo.mpp.mp.api.dto.test.TestDescriptor(p.id, p.name, p.modifiedDate, p.modifiedBy) FROM TestCasePackage p")
    List<TestDescriptor> findAvailable();

    TestCasePackage findByName(String name);

    /**
     * Counts packages with exactly this name; a non-zero result means the name is taken.
     */
    @Query("SELECT count(p.id) FROM TestCasePackage p where p.name=:name")
    long countByName(@Param("name") String name);


}
