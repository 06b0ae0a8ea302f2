package pl.dormezo.mpp;

import java.util.function.Supplier;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Base of the tests that run the program's backend as the program itself builds it: the Spring
 * context of mpp-context.xml over an in-memory HSQLDB that the changelog creates at start (with the
 * seeded administrator). The context is started once and shared by the test classes of one run, so
 * each test works on codes of its own. Fields of the subclasses are autowired.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:mpp-context.xml")
public abstract class BackendTest {

    static {
        System.setProperty("mpp.database.url", "jdbc:hsqldb:mem:backend-test;sql.syntax_ora=true");
    }

    @After
    public void signOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Runs the action signed in as the user, as a screen does for its user.
     */
    protected static <T> T as(String user, Supplier<T> action) {
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, null));
        try {
            return action.get();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * A new parameter of the code with one input level "age" of the type, read from the context
     * path (or none), and one output level "rate" of type number.
     */
    protected static ParameterDto ageRateParameter(String code, String ageType, String ageSource) {
        ParameterDto parameter = new ParameterDto();
        parameter.setCode(code);
        InputLevelDto age = new InputLevelDto();
        age.setCode("age");
        age.setType(ageType);
        age.setSource(ageSource);
        parameter.addInputLevel(age);
        OutputLevelDto rate = new OutputLevelDto();
        rate.setCode("rate");
        rate.setType("number");
        parameter.addOutputLevel(rate);
        return parameter;
    }

    /**
     * Persists a profile of the code whose root type has a collection "products" of the type
     * "product", and gives the collection; runs in the caller's transaction.
     */
    protected static DomainTypeCollection productCollection(EntityManager em, String profileCode) {
        DomainProfile profile = new DomainProfile();
        profile.setCode(profileCode);
        em.persist(profile);
        DomainType root = new DomainType();
        root.setProfile(profile);
        root.setCode("root");
        root.setRootType(true);
        em.persist(root);
        DomainType product = new DomainType();
        product.setProfile(profile);
        product.setCode("product");
        em.persist(product);
        DomainTypeCollection products = new DomainTypeCollection();
        products.setType(root);
        products.setCollectionType(product);
        products.setCode("products");
        products.setMultiple(true);
        products.setVisible(true);
        em.persist(products);
        return products;
    }
}
