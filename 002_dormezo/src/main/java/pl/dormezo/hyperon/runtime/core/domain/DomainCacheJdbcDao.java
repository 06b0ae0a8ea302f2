/*
 * Reads a profile's domain model and elements through a JdbcTemplate. Every SQL text passes
 * through the parse of the current dialect, taken from the supplier on each call, and some columns
 * are read through the dialect's own getters. Model queries return flat row objects. Element reads
 * gather four result sets into one DomainRows under a shared filter: elements, attribute values,
 * extra attributes and references. The state methods build signature texts from row counts and
 * latest timestamps.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import lombok.AllArgsConstructor;
import lombok.Getter;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

/**
 * Reads a profile's domain from the program's tables: its collections and attribute definitions,
 * its elements (the published ones and the copies in one work session) with their attribute
 * values and references, and signatures of their state that change whenever the data does.
 */
public class DomainCacheJdbcDao {

    /** Published elements, and the copies (kept or deleting) of the session given as 2nd argument. */
    private static final String ELEMENT_FILTER = " e.profile_code = ?"
            + " and ((e.$head = 1 and e.$archive = 0) or (e.$head = 0 and e.workSessionId = ?))";

    /**
     * Takes one argument, where ELEMENT_FILTER takes two; findRows passes its arguments to all
     * four queries, so each filter's placeholders must match the arguments given with it. Both
     * filters start with a space because findRows appends them directly after "where".
     */
    private static final String ONE_ELEMENT_FILTER = " e.id = ?";

    /** Status of a work session still being worked on. */
    private static final String OPEN = "OPEN";

    private final JdbcTemplate jdbc;

    /**
     * Read through the supplier on every call rather than once, so a different dialect is picked
     * up by the next query.
     */
    private final Supplier<DialectTemplate> dialect;

    public DomainCacheJdbcDao(DataSource dataSource, Supplier<DialectTemplate> dialect) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.dialect = dialect;
    }

    /**
     * @return the id of the user's open work session, or null when the user has none
     */
    public Integer findOpenSessionId(String user) {
        if (user == null) {
            return null;
        }
        // One user may have several open sessions; ordering by id descending makes the highest id
        // win.
        List<Integer> ids = jdbc.queryForList(dialect.get().parse(
                "select id from @WorkSession where status = ? and userName = ? order by id desc"), Integer.class, OPEN, user);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public List<CollectionRow> findCollections(String profileCode) {
        DialectTemplate d = dialect.get();
        // Returns only collections whose own row, owner type and element type are all unarchived,
        // ordered by collOrder and then by id; the inner joins also drop collections whose types
        // are missing.
        return jdbc.query(d.parse("select c.id, c.$code, c.$name, c.multiple, c.visible, c.collOrder,"
                + " t.id as owner_id, t.$code as owner_code, t.rootType as owner_root,"
                + " ct.id as type_id, ct.$code as type_code, ct.typeNature as type_nature"
                + " from @DomainTypeCollection c inner join @DomainType t on t.id = c.type_id"
                + " inner join @DomainType ct on ct.id = c.collectionType_id"
                + " where t.profile_code = ? and c.$archive = 0 and t.$archive = 0 and ct.$archive = 0"
                + " order by c.collOrder, c.id"), (rs, i) -> new CollectionRow(
                rs.getInt("id"), d.getString(rs, "code"), d.getString(rs, "name"), d.getBoolean(rs, "multiple"),
                d.getBoolean(rs, "visible"), rs.getInt("collOrder"), rs.getInt("owner_id"), rs.getString("owner_code"),
                d.getBoolean(rs, "owner_root"), rs.getInt("type_id"), rs.getString("type_code"),
                rs.getString("type_nature")), profileCode);
    }

    public List<AttributeDefinitionRow> findAttributeDefinitions(String profileCode) {
        DialectTemplate d = dialect.get();
        // Reads only unarchived attributes of the profile's types, ordered by group order,
        // attribute order and then id; unlike findCollections, the type's own archive flag is not
        // filtered.
        return jdbc.query(d.parse("select a.id, a.type_id, a.$code, a.$name, a.groupName, a.attrOrder, a.groupOrder,"
                + " a.defaultRefType, a.defaultRefName, a.attrtype"
                + " from @DomainTypeAttribute a inner join @DomainType t on t.id = a.type_id"
                + " where t.profile_code = ? and a.$archive = 0 order by a.groupOrder, a.attrOrder, a.id"),
                (rs, i) -> new AttributeDefinitionRow(rs.getInt("id"), rs.getInt("type_id"), d.getString(rs, "code"),
                        d.getString(rs, "name"), rs.getString("groupName"), rs.getInt("attrOrder"), rs.getInt("groupOrder"),
                        rs.getString("defaultRefType"), rs.getString("defaultRefName"), rs.getString("attrtype")),
                profileCode);
    }

    /**
     * @param sessionId the work session whose copies are read, or null for published elements only
     */
    public DomainRows findElements(String profileCode, Integer sessionId) {
        // A null session is passed as -1, so the filter always gets two arguments; then only
        // published, unarchived rows pass unless some session has id -1.
        return findRows(ELEMENT_FILTER, profileCode, sessionId == null ? -1 : sessionId);
    }

    /**
     * @return the element of the id (whatever its state) with its values and references
     */
    public DomainRows findElement(int elementId) {
        // The single-element filter has no head, archive or session condition, so archived
        // elements and session copies are returned too.
        return findRows(ONE_ELEMENT_FILTER, elementId);
    }

    /**
     * @return the id of the collection the element belongs to, or null for an unknown element
     */
    public Integer findCollectionId(int elementId) {
        // Uses queryForList rather than queryForObject, so an unknown id gives an empty list and
        // null instead of an exception.
        List<Integer> ids = jdbc.queryForList(dialect.get().parse("select collection_id from @DomainElement where id = ?"),
                Integer.class, elementId);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Runs four queries with the same filter and arguments. Each query is joined to the element
     * table aliased e, so the filter applies to the owning element. Results are appended to a
     * fresh DomainRows in query order; elements are ordered by code and then id, the rest by their
     * own id.
     */
    private DomainRows findRows(String filter, Object... args) {
        DialectTemplate d = dialect.get();
        DomainRows rows = new DomainRows();
        jdbc.query(d.parse("select e.id, e.$code, e.$name, e.parent_id, e.collection_id, e.regionVersion_id, e.copyFromId,"
                + " e.$head, e.$archive, e.workSessionId, rv.versionnumber, r.code as region_code"
                + " from @DomainElement e left join @regionversion rv on rv.id = e.regionVersion_id"
                + " left join @region r on r.id = rv.region_id where" + filter + " order by e.$code, e.id"), rs -> {
            // Nullable integer columns are read with getObject, so null stays null; workSessionId
            // uses getInt, which gives 0 for a null column.
            rows.elements.add(new ElementRow(rs.getInt("id"), d.getString(rs, "code"), d.getString(rs, "name"),
                    rs.getObject("parent_id", Integer.class), rs.getInt("collection_id"),
                    rs.getObject("regionVersion_id", Integer.class), rs.getString("region_code"),
                    rs.getString("versionnumber"), rs.getObject("copyFromId", Integer.class),
                    d.getBoolean(rs, "head"), d.getBoolean(rs, "archive"), rs.getInt("workSessionId")));
        }, args);
        jdbc.query(d.parse("select a.id, a.domainElement_id, a.typeAttribute_id, a.refType, a.refName"
                + " from @DomainElementAttribute a inner join @DomainElement e on e.id = a.domainElement_id where" + filter
                + " order by a.id"), rs -> {
            // Values of type attributes carry no code, name or type, and the refName column lands
            // in the value field of the row.
            rows.attributes.add(new ValueRow(rs.getInt("id"), rs.getInt("domainElement_id"), rs.getInt("typeAttribute_id"),
                    null, null, null, rs.getString("refType"), rs.getString("refName")));
        }, args);
        jdbc.query(d.parse("select x.id, x.domainElement_id, x.$code, x.$name, x.attrType, x.refType, x.attrValue"
                + " from @DomainElementExtraAttr x inner join @DomainElement e on e.id = x.domainElement_id where" + filter
                + " order by x.id"), rs -> {
            // Extra attributes belong to no type attribute, so definitionId is 0, and their own
            // code, name and type are filled instead.
            rows.extraAttributes.add(new ValueRow(rs.getInt("id"), rs.getInt("domainElement_id"), 0,
                    d.getString(rs, "code"), d.getString(rs, "name"), rs.getString("attrType"), rs.getString("refType"),
                    rs.getString("attrValue")));
        }, args);
        jdbc.query(d.parse("select f.parent_id, f.collection_id, f.elementPath"
                + " from @DomainReference f inner join @DomainElement e on e.id = f.parent_id where" + filter
                + " order by f.id"), rs -> {
            rows.references.add(new ReferenceRow(rs.getInt("parent_id"), rs.getInt("collection_id"), rs.getString("elementPath")));
        }, args);
        return rows;
    }

    /**
     * @return a text that changes whenever the published domain of the profile, its model or the
     *         active versions of its regions change
     */
    public String getHeadState(String profileCode) {
        // Joins five count/max signatures with '|': published elements, types, collections, type
        // attributes and the region versions of the profile's regions. Each part reads like
        // "12/<timestamp>", and an empty table gives "0/null". Adding or deleting a row changes a
        // count, and a newer timestamp changes a max. Elements are counted with head set, whatever
        // their archive flag.
        DialectTemplate d = dialect.get();
        return state(d.parse("select count(*), max(e.lastUpdate) from @DomainElement e where e.profile_code = ? and e.$head = 1"), profileCode)
                + "|" + state(d.parse("select count(*), max(t.modifiedDate) from @DomainType t where t.profile_code = ?"), profileCode)
                + "|" + state(d.parse("select count(*), max(c.modifiedDate) from @DomainTypeCollection c"
                        + " inner join @DomainType t on t.id = c.type_id where t.profile_code = ?"), profileCode)
                + "|" + state(d.parse("select count(*), max(a.modifiedDate) from @DomainTypeAttribute a"
                        + " inner join @DomainType t on t.id = a.type_id where t.profile_code = ?"), profileCode)
                + "|" + state(d.parse("select count(*), max(rv.lastUpdate) from @regionversion rv"
                        + " inner join @region r on r.id = rv.region_id where r.profile_code = ?"), profileCode);
    }

    /**
     * @return a text that changes whenever what the user sees of the profile's domain changes: the
     *         published domain, the user's open session and its copies, or the user's versions
     */
    public String getSessionState(String profileCode, String user) {
        DialectTemplate d = dialect.get();
        // For a null user no session is found, and because comparing with null matches no row in
        // SQL, the versions list is empty.
        Integer sessionId = findOpenSessionId(user);
        List<Integer> versions = jdbc.queryForList(d.parse(
                "select regionversion_id from @userregionversion where username = ? order by regionversion_id"), Integer.class, user);
        // The list prints like "[3, 7]", and ordering the ids keeps the text stable between calls.
        // A null session prints as "null", while its copies are queried with -1.
        return getHeadState(profileCode) + "|" + sessionId + "|" + versions + "|"
                + state(d.parse("select count(*), max(e.lastUpdate) from @DomainElement e"
                        + " where e.profile_code = ? and e.$head = 0 and e.workSessionId = ?"), profileCode, sessionId == null ? -1 : sessionId);
    }

    private String state(String sql, Object... args) {
        // Each aggregate query returns exactly one row, as queryForObject requires; getTimestamp
        // gives null for an empty table, and that prints as "null".
        return jdbc.queryForObject(sql, (rs, i) -> rs.getLong(1) + "/" + rs.getTimestamp(2), args);
    }

    /**
     * One row of findCollections: the owner fields describe the type that owns the collection, and
     * the type fields describe the type of its elements.
     */
    @Getter
    @AllArgsConstructor
    public static class CollectionRow {
        private final int id;
        private final String code;
        private final String name;
        private final boolean multiple;
        private final boolean visible;
        private final int order;
        private final int ownerTypeId;
        private final String ownerTypeCode;
        private final boolean ownerRoot;
        private final int typeId;
        private final String typeCode;
        private final String typeNature;
    }

    @Getter
    @AllArgsConstructor
    public static class AttributeDefinitionRow {
        private final int id;
        private final int typeId;
        private final String code;
        private final String name;
        private final String groupName;
        private final int order;
        private final int groupOrder;
        private final String defaultRefType;
        private final String defaultRefName;
        private final String attrType;
    }

    /**
     * One element as findRows reads it; parentId, regionVersionId and copyFromId are null when
     * unset, while sessionId is 0 for a null column.
     */
    @Getter
    @AllArgsConstructor
    public static class ElementRow {
        private final int id;
        private final String code;
        private final String name;
        private final Integer parentId;
        private final int collectionId;
        private final Integer regionVersionId;
        private final String regionCode;
        private final String versionNumber;
        private final Integer copyFromId;
        private final boolean head;
        private final boolean archive;
        private final int sessionId;
    }

    /**
     * An attribute value of an element: of a type attribute (definitionId) or added to the element
     * alone (code, name and type set).
     */
    @Getter
    @AllArgsConstructor
    public static class ValueRow {
        private final int id;
        private final int elementId;
        private final int definitionId;
        private final String code;
        private final String name;
        private final String type;
        private final String refType;
        /**
         * For a type-attribute value this holds the refName column; for an extra attribute it
         * holds attrValue.
         */
        private final String value;
    }

    @Getter
    @AllArgsConstructor
    public static class ReferenceRow {
        private final int parentId;
        private final int collectionId;
        private final String elementPath;
    }

    /**
     * Filled only by findRows, in the order its queries run; the lists are mutable and returned by
     * the getters without copying.
     */
    @Getter
    public static class DomainRows {
        private final List<ElementRow> elements = new ArrayList<>();
        private final List<ValueRow> attributes = new ArrayList<>();
        private final List<ValueRow> extraAttributes = new ArrayList<>();
        private final List<ReferenceRow> references = new ArrayList<>();
    }
}
