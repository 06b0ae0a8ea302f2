/*
 * Loads one profile's stored context model in separate queries, all keyed by the definition id
 * that findDefinitionId finds from the profile name. findEntities gives the types as EntityRow
 * values, and findSuggestedValues gives a map by attribute id. findAttributes turns attribute rows
 * into GmoSandboxAttribute objects grouped by type id, taking that map so suggested values are
 * attached while reading; callers therefore fetch suggested values first. Every query text goes
 * through dialect.parse before it runs, and columns written with $ are read back through
 * dialect.getString or getBoolean.
 */
package pl.dormezo.hyperon.persistence.sandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

/**
 * Reads the stored context model of a profile over JDBC, from the tables of the definition
 * entities: sandboxtypesdefinition (one row per profile, by name), sandboxtype (the types),
 * sandboxattribute (their attributes) and suggestedvalueconfiguration (keyed by attribute id).
 */
public class GmoSandboxDao {

    /**
     * The typeDefinedBy value of an attribute whose type is another type of the model.
     */
    private static final String SANDBOX_DEFINITION = "SANDBOX_DEFINITION";

    private final JdbcTemplate jdbc;
    /**
     * Taken from DialectRegistry once, when the DAO is created, and used for every query it runs.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    public GmoSandboxDao(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * @return the id of the profile's stored definition, or null when the profile has none
     */
    public Integer findDefinitionId(String profile) {
        List<Integer> ids = jdbc.queryForList(
                dialect.parse("select id from @sandboxtypesdefinition where $name = ?"), Integer.class, profile);
        // Only the first id is used if several rows carry the name; no row gives null.
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * @return the definition's types by id, without attributes, ordered by name
     */
    public List<EntityRow> findEntities(int definitionId) {
        // Each row is mapped to an EntityRow straight away; contextModel becomes the root flag and
        // gmoTableName may be null.
        return jdbc.query(
                dialect.parse("select id, $name, $description, contextModel, gmoTableName from @sandboxtype"
                        + " where definition_id = ? order by $name"),
                (rs, rowNum) -> new EntityRow(rs.getInt("id"), dialect.getString(rs, "name"),
                        dialect.getString(rs, "description"), dialect.getBoolean(rs, "contextModel"),
                        rs.getString("gmoTableName")),
                definitionId);
    }

    /**
     * @param suggestedValues the suggested values by attribute id; empty to read attributes without
     * @return the attributes of the definition's types, by the id of the type holding them, each
     *         type's attributes ordered by name
     */
    public Map<Integer, List<GmoSandboxAttribute>> findAttributes(int definitionId,
                                                                  Map<Integer, GmoSandboxSuggestedValue> suggestedValues) {
        Map<Integer, List<GmoSandboxAttribute>> result = new HashMap<>();
        // Attribute rows are joined to their owning type to filter by definition. They are
        // left-joined to the referenced type, so refTypeName is null when sandboxType_id points at
        // none.
        jdbc.query(
                dialect.parse("select a.id, a.type_id, a.$name, a.$description, a.multivalue, a.gmoPersistence,"
                        + " a.gmoColumnName, a.typeDefinedBy, a.tordeTraTypeName, r.$name as refTypeName"
                        + " from @sandboxattribute a join @sandboxtype t on t.id = a.type_id"
                        + " left join @sandboxtype r on r.id = a.sandboxType_id"
                        + " where t.definition_id = ? order by a.type_id, a.$name"),
                rs -> {
                    int id = rs.getInt("id");
                    // Any typeDefinedBy other than SANDBOX_DEFINITION, null included, counts as a
                    // simple type whose name comes from tordeTraTypeName; otherwise the type is
                    // the referenced type's name.
                    boolean simpleType = !SANDBOX_DEFINITION.equals(rs.getString("typeDefinedBy"));
                    String type = simpleType ? rs.getString("tordeTraTypeName") : rs.getString("refTypeName");
                    // suggestedValues must not be null; an id without an entry gives an attribute
                    // with no suggested value.
                    GmoSandboxAttribute attribute = new GmoSandboxAttribute(id, dialect.getString(rs, "name"), type,
                            simpleType, dialect.getBoolean(rs, "multivalue"), dialect.getString(rs, "description"),
                            rs.getString("gmoPersistence"), rs.getString("gmoColumnName"), suggestedValues.get(id));
                    // Rows come ordered by type id and name, so appending keeps each type's list
                    // in name order. The groups sit in a HashMap, so the map itself has no order.
                    result.computeIfAbsent(rs.getInt("type_id"), k -> new ArrayList<>()).add(attribute);
                },
                definitionId);
        return result;
    }

    /**
     * @return the suggested values configurations of the definition's attributes, by attribute id
     */
    public Map<Integer, GmoSandboxSuggestedValue> findSuggestedValues(int definitionId) {
        Map<Integer, GmoSandboxSuggestedValue> result = new HashMap<>();
        jdbc.query(
                dialect.parse("select s.id, s.valueProviderName, s.valueProviderSettings"
                        + " from @suggestedvalueconfiguration s join @sandboxattribute a on a.id = s.id"
                        + " join @sandboxtype t on t.id = a.type_id where t.definition_id = ?"),
                rs -> {
                    // The configuration shares its attribute's id, as the join a.id = s.id shows,
                    // which is why the map is keyed by that id.
                    result.put(rs.getInt("id"), new GmoSandboxSuggestedValue(rs.getString("valueProviderName"),
                            rs.getString("valueProviderSettings")));
                },
                definitionId);
        return result;
    }

    /**
     * A stored type as read, before its attributes are joined to it.
     */
    public static class EntityRow {
        private final int id;
        private final String name;
        private final String description;
        private final boolean contextModel;
        private final String tableName;

        /**
         * Package-private, so only code in this package creates rows.
         */
        EntityRow(int id, String name, String description, boolean contextModel, String tableName) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.contextModel = contextModel;
            this.tableName = tableName;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isContextModel() {
            return contextModel;
        }

        public String getTableName() {
            return tableName;
        }
    }
}
