/*
 * Builds dialect-parsed SQL for the external storage table, with IN lists sized to the number of
 * ids the caller will bind.
 */
package pl.dormezo.mpp.mp.dao.query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

@Component
public class ExternalStorageQueryBuilder {

    private final MpHelper helper = new MpHelper();
    private DialectTemplate dialectTemplate;

    @Autowired
    public ExternalStorageQueryBuilder(DialectTemplate dialectTemplate) {
        this.dialectTemplate = dialectTemplate;
    }

    /**
     * The count sets how many placeholders the IN list gets, so the caller must bind exactly that
     * many ids.
     */
    public String deleteByIdSqlStatement(int deletedEntriesCount) {
        return parse(
                "delete from @externalstorage where id in("
                        + helper.createInListPattern(deletedEntriesCount)
                        + ")");
    }

    /**
     * Returns id and value pairs for the listed ids, following the same placeholder sizing rule.
     */
    public String findIdsAndValuesSqlStatement(int entriesIdsCount) {
        return parse(
                "select id, value from @externalstorage where id in("
                        + helper.createInListPattern(entriesIdsCount)
                        + ")");
    }

    private String parse(String sql) {
        return dialectTemplate.parse(sql);
    }
}
