/*
 * Spring Data repository for work session elements, each belonging to one work session and
 * optionally linked to a region version. The @Query methods cover element history, counts, lookups
 * within one session or across published or open sessions, and @Modifying bulk updates. Those
 * updates change region version, base element and operation. Region labels are built from the
 * region code, a slash and the version number. Two names are overloaded, findHistoryOfElement and
 * countBy, with different filters and return types.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;

public interface WorkSessionElementDao extends CrudRepository<WorkSessionElementJPA, Integer> {

    /**
     * Left joins keep elements without a region version, whose label is then null. Sessions in
     * statusSkipped are excluded, and the Pageable selects the page.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto(we.id, w.userName, w.status, we.operationDate, we.operation, we.elementId, " +
            "case when rv is not null and r is not null then  concat(r.code,'/',rv.number) else null end  , w.endDate ) " +
            "from WorkSessionElement we " +
            "join we.workSession w " +
            "left join we.regionVersion rv " +
            "left join rv.region r " +
            "where we.code=:code and we.type=:type and w.status<>:statusSkipped")
    List<WorkSessionElementHistoryDto> findHistoryOfElement(@Param("code") String code, @Param("type") MpElementType type, @Param("statusSkipped")WorkSessionStatus statusSkipped, Pageable page);

    /**
     * This count must keep the same filters as the paged history query so that it matches that
     * query's total.
     */
    @Query("select count(*) from WorkSessionElement we " +
           "where we.code=:code and we.type=:type and we.workSession.status<>:statusSkipped")
    long countHistoryOfElement(@Param("code") String code, @Param("type") MpElementType type,@Param("statusSkipped")WorkSessionStatus statusSkipped);

    /**
     * Lists only region versions with editionDisable equal to 1, once per label.
     */
    @Query("select distinct concat(rv.region.code,'/',rv.number) from WorkSessionElement we, RegionVersion rv where we.workSession.id=:workSessionId and rv=we.regionVersion and rv.editionDisable=1")
    List<String> findWithEditionDisabled(@Param("workSessionId") int workSessionId);

    /**
     * Bulk JPQL update across every session that has an element with this id and type. It bypasses
     * the persistence context, so already loaded entities keep their old region version.
     */
    @Modifying
    @Query("update WorkSessionElement set regionVersion=:version where elementId=:id and type=:type")
    void updateRegion(@Param("id") Integer id, @Param("type") MpElementType type, @Param("version") RegionVersion version);

    /**
     * Counts only rows without a region version, for one element, session and operation.
     */
    @Query("select count(*) from WorkSessionElement where type=:type and elementId=:elementId and workSession.id=:id  and operation=:operation and regionVersion is null")
    long countBy(@Param("type") MpElementType type, @Param("elementId") Integer elementId, @Param("id") int id, @Param("operation") MpOperation operation);


    /**
     * Single-row variant where the subquery yields the region label or null. More than one
     * matching row makes Spring Data throw.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto(we.id, we.elementId,we.code ,we.operationDate, we.operation, w.userName, we.type, " +
            "(select concat(r.code,'/',rv.number) from RegionVersion rv join rv.region r where we.regionVersion is not null and rv = we.regionVersion) " +
            ") " +
            "from WorkSessionElement we join we.workSession w where we.elementId=:id and w.id=:sid")
    WorkSessionChangedElementDto findHistoryOfElement(@Param("id") int id, @Param("sid") int sid);

    /**
     * Joins to DomainElement through elementId to list the distinct profile codes of elements of
     * the given type in one session.
     */
    @Query("select distinct de.profile.code from WorkSessionElement wse, DomainElement de where wse.workSession.id=:sid and wse.type=:type and de.id=wse.elementId")
    List<String> findProfiles(@Param("sid") int sid, @Param("type") MpElementType type);

    @Query("select count(*) from WorkSessionElement wse where wse.workSession.id=:sid and wse.type in (:types)")
    long countParametersAndFunctions(@Param("sid") int sid, @Param("types") List<MpElementType> types);

    @Query("from WorkSessionElement wse where wse.groupId=:groupId")
    List<WorkSessionElementJPA> findAllInGroup(@Param("groupId") Integer groupId);

    /**
     * Counts elements tied to a region version within sessions of the given status.
     */
    @Query("select count(*) from WorkSessionElement wse join wse.workSession ws where wse.regionVersion.id = :id and ws.status = :status")
    long countByRegion(@Param("id") int id, @Param("status") WorkSessionStatus status);

    /**
     * Matches by baseElementId and code, among published sessions only.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto(we.id, we.elementId,we.code ,we.operationDate, we.operation, w.userName, we.type, " +
            "(select concat(r.code,'/',rv.number) from RegionVersion rv join rv.region r where we.regionVersion is not null and rv = we.regionVersion) " +
            ") " +
            "from WorkSessionElement we join we.workSession w where we.baseElementId=:id and we.code=:elementCode and we.operation=:oper and w.status='PUBLISHED'")
    List<WorkSessionChangedElementDto> findHistoryOfDeletedElement(@Param("elementCode") String elementCode,@Param("id") Integer id,@Param("oper") MpOperation oper);

    /**
     * Updates one row chosen by its own id, not by elementId.
     */
    @Modifying
    @Query("update WorkSessionElement set baseElementId=:nbase, operation=:nOper where id=:id")
    void rebaseElement(@Param("id") int id,@Param("nbase") int nbase, @Param("nOper") MpOperation nOper);

    @Query("select we from WorkSessionElement we join we.workSession w where we.baseElementId=:id and we.type=:elementType and w.status='PUBLISHED'")
    List<WorkSessionElementJPA> findPublishedElement(@Param("id") int id,@Param("elementType") MpElementType elementType);

    /**
     * endDate must be strictly after the given date.
     */
    @Query("select we from WorkSessionElement we join we.workSession w where we.type=:elementType and w.status='PUBLISHED' and w.endDate > :date")
    List<WorkSessionElementJPA> findNextPublishedElements(@Param("date") Date date,@Param("elementType") MpElementType elementType);

    /**
     * Has no distinct, so a user appears once for each open element in the version.
     */
    @Query("select w.userName from WorkSessionElement we join we.workSession w where we.regionVersion.id=:id and w.status='OPEN'")
    List<String> findOpenElementsInVersion(@Param("id") Integer id);

    /**
     * Counts across all open sessions, not just one user's.
     */
    @Query("select count(we) from WorkSessionElement we join we.workSession w where we.type in (:elementTypes) and w.status='OPEN'")
    long countTypesInOpenSession(@Param("elementTypes") List<MpElementType> elementTypes);

    @Query("select we from WorkSessionElement we join we.workSession w where we.type =:elementType and we.operation = :operation and we.code = :code and w.status='OPEN' and w.userName=:user")
    List<WorkSessionElementJPA> findDeletedSessionElement(@Param("code") String code, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation, @Param("user") String user);

    /**
     * The code is matched with like, so the caller supplies any wildcards. Only elements currently
     * on region version rid in session sid are moved to newVer.
     */
    @Modifying
    @Query("update WorkSessionElement we set we.regionVersion = :newVer where we.workSession.id=:sid and we.type =:elementType and we.operation = :operation and we.regionVersion.id = :rid and we.code like :code")
    void switchRegionOfDeletedElements(@Param("sid") Integer sid, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation,@Param("code") String code, @Param("rid") Integer rid, @Param("newVer") RegionVersion newVer);

    /**
     * Returns one element or null, and several matches make Spring Data throw.
     */
    @Query("select we from WorkSessionElement we where we.workSession.id=:sid and we.type =:elementType and we.operation = :operation and we.elementId = :id")
    WorkSessionElementJPA findElement(@Param("sid") int sid, @Param("elementType") MpElementType elementType,@Param("operation") MpOperation operation,@Param("id") Integer id);

    @Query("select count(*) from WorkSessionElement we where we.workSession.id = :wid")
    long countBy(@Param("wid")int workSessionId);
}
