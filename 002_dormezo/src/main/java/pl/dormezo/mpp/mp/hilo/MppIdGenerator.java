package pl.dormezo.mpp.mp.hilo;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MppIdGenerator {

    private HiLoSequenceGenerator generator;

    @Autowired
    public MppIdGenerator(@Qualifier("dataSource") DataSource dataSource) {
        IdentifierDao dao = new IdentifierDaoImpl(dataSource);
        // Ids come from the "mpp_sequence" database sequence through one HiLoSequenceGenerator per
        // bean.
        generator = new HiLoSequenceGenerator("mpp_sequence", 100, dao);
    }

    public int getNextId() {
        return generator.getNextId();
    }
}
