/*
 * Subclasses switch user only through as, which puts an authentication in SecurityContextHolder
 * for one action. signOut clears the holder again after every test, so a user set directly by a
 * test does not carry over. ageRateParameter supplies a minimal parameter DTO for tests that
 * create parameters.
 */
package pl.dormezo.mpp;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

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
        // Runs once, when the class is initialized. sql.syntax_ora=true makes HSQLDB accept
        // Oracle-style SQL syntax.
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
        // The token carries only the user name, with null credentials.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, null));
        try {
            return action.get();
        } finally {
            // Clearing in finally leaves no user even when the action throws; any previous
            // authentication is not restored.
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
        // A null source means the level is not read from any context path.
        age.setSource(ageSource);
        parameter.addInputLevel(age);
        OutputLevelDto rate = new OutputLevelDto();
        rate.setCode("rate");
        rate.setType("number");
        parameter.addOutputLevel(rate);
        return parameter;
    }
}
