/*
 * Reads and updates the attributes defined on a domain type, where archive 0 marks active rows.
 * Lookups return DTO projections or entities ordered by group order and then attribute order. The
 * two findAttributes overloads split a type's attributes into those with a value row for a given
 * element and all the rest. Archiving is a soft delete that sets the flag and appends a suffix to
 * the code, while deleteAllInProfile removes rows outright.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

public interface DomainTypeAttributeDao extends CrudRepository<DomainTypeAttribute, Integer> {
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto(dta.id, dta.code, dta.name, dta.attrtype, dta.attrOrder, dta.defaultRefType, dta.defaultRefName, dta.groupName, dta.groupOrder "
            + ", dta.createdDate, dta.createdBy, dta.modifiedDate, dta.modifiedBy, dt.code, dt.name, dt.id) from DomainTypeAttribute dta join dta.type dt"
            + " where dta.type.id=:typeId and dta.archive=0 order by dta.groupOrder, dta.attrOrder")
    List<DomainTypeAttributeDto> findAllByTypeId(@Param("typeId") int typeId);

    /**
     * A result above zero means another active attribute of the type already uses the code;
     * excluding the given id lets an attribute being edited keep its own code.
     */
    @Query("select count(*) from DomainTypeAttribute dta where dta.type.id=:typeId and dta.code=:code and dta.archive=0 and dta.id != :id")
    long countBy(@Param("typeId") int typeId, @Param("code") String code, @Param("id") int id);

    /**
     * The inner join with values returns only attributes that have a value row for the element,
     * each carrying that row's refType and refName.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto"
            + " (dta.id, dta.groupName, dta.code, dta.name, dta.defaultRefType, dta.defaultRefName, dta.attrOrder, dea.refType ,dea.refName ) "
            + "from DomainTypeAttribute dta join dta.values dea "
            + " where dta.type.id = :typeId and dta.archive=0 and dea.domainElement.id = :elementId "
            + "order by dta.groupOrder, dta.attrOrder")
    List<DomainElementAttributeDto> findAttributes(@Param("typeId") int typeId, @Param("elementId") int elementId);

    /**
     * Complements the other overload: passing the ids it returned yields the remaining active
     * attributes, which come back with their defaults only.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto"
            + " (dta.id, dta.groupName, dta.code, dta.name, dta.defaultRefType, dta.defaultRefName, dta.attrOrder) "
            + "from DomainTypeAttribute dta"
            + " where dta.type.id = :typeId and dta.archive=0 and dta.id not in (:ids) "
            + "order by dta.groupOrder, dta.attrOrder")
    List<DomainElementAttributeDto> findAttributes(@Param("typeId") Integer typeId, @Param("ids") List<Integer> ids);

    /**
     * An attribute counts as having a default only when both defaultRefType and defaultRefName are
     * set.
     */
    @Query("select dta   from DomainTypeAttribute dta "
            + "where dta.type.id = :typeId and dta.archive=0 and dta.defaultRefName is not null and dta.defaultRefType is not null")
    List<DomainTypeAttribute> findAttributesWithDefault(@Param("typeId") Integer typeId);

    @Query("select dta   from DomainTypeAttribute dta "
            + "where dta.type.profile.code = :profile and dta.archive=0 "
            + "order by dta.groupOrder, dta.attrOrder, dta.code")
    List<DomainTypeAttribute> findAttributesInProfile(@Param("profile") String profile);

    /**
     * Removes archived and active attributes alike; the subquery finds the profile's types, so it
     * must run while those type rows still exist.
     */
    @Modifying
    @Query("delete from DomainTypeAttribute where type in (from DomainType where profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profile);

    /**
     * The suffix is concatenated onto the code, e.g. code colour with suffix _17 becomes
     * colour_17, so the archived row no longer shares its code with active ones.
     */
    @Modifying
    @Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=1, modifiedDate=:lastUpdate where id=:id")
    void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    /**
     * Limited to active rows so that attributes archived earlier do not get a second suffix.
     */
    @Modifying
    @Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=1, modifiedDate=:lastUpdate where type.id=:typeId and archive=0")
    void markAsArchiveByTypeId(@Param("typeId") Integer typeId, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    @Modifying
    @Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=1, modifiedDate=:lastUpdate where id in (:ids)")
    void markAsArchive(@Param("ids") List<Integer> ids, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    @Query("select dta   from DomainTypeAttribute dta where dta.type.id = :typeId and dta.archive=0 order by dta.groupOrder, dta.attrOrder, dta.code")
    List<DomainTypeAttribute> findByTypeOrdered(@Param("typeId") Integer typeId);

    /**
     * Sets the same group order on every active attribute of the type in the named group.
     */
    @Modifying
    @Query("update DomainTypeAttribute set groupOrder = :order, modifieddate = :timestamp where type.id=:typeId and groupName=:group and archive=0")
    void updateGroupOrder(@Param("typeId") Integer typeId, @Param("group") String group, @Param("order") int order, @Param("timestamp") Date timestamp);

    /**
     * Kept apart from updateGroupOrder because groupName = null is never true in SQL, so ungrouped
     * attributes need an is null test.
     */
    @Modifying
    @Query("update DomainTypeAttribute set groupOrder = :order, modifieddate = :timestamp where type.id=:typeId and groupName is null and archive=0")
    void updateNullGroupOrder(@Param("typeId") Integer typeId, @Param("order") int order, @Param("timestamp") Date timestamp);

    /**
     * The name parameter is bound to the code column, so attributes are matched by code, not by
     * display name.
     */
    @Modifying
    @Query("update DomainTypeAttribute set attrOrder = :order, modifieddate = :timestamp where type.id=:typeId and code=:code and archive=0")
    void updateAttributeOrder(@Param("typeId") Integer typeId, @Param("code") String name, @Param("order") int order, @Param("timestamp") Date timestamp);

    @Modifying
    @Query("update DomainTypeAttribute set defaultRefType = null, defaultRefName = null , modifieddate = :timestamp where id = :id")
    void clearDefaultValue(@Param("id") int id, @Param("timestamp") Date timestamp);
}
