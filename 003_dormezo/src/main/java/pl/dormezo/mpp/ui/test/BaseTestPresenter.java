/*
 * Base for test presenters. It passes the listing and removal of test cases and test packages on
 * to the test repository, using each descriptor's id. fillFunctionArgumentsTypes fills in argument
 * types for the function elements of a test case while a work session is bound.
 * getTestCaseFromEventParameters pulls a TestCase out of a show event's extra payload.
 */
package pl.dormezo.mpp.ui.test;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.function.rhino.FunctionArgumentService;
import pl.dormezo.mpp.mp.service.test.TestRepository;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

public abstract class BaseTestPresenter {
   @Autowired
   protected TestRepository testRespository;
   @Autowired
   private FunctionArgumentService functionArgumentService;
   @Autowired
   private WorkSessionService workSessionService;

   public BaseTestPresenter() {
   }

   public List<TestDescriptor> getAvailableTestCases() {
      return this.testRespository.getAvailableTestCases();
   }

   public void removeTestCase(TestDescriptor descriptor) {
      this.testRespository.removeTestCase(descriptor.getId());
   }

   public List<TestDescriptor> getAvailableTestPackages() {
      return this.testRespository.getAvailableTestPackages();
   }

   public void removeTestPackage(TestDescriptor descriptor) {
      this.testRespository.removeTestPackage(descriptor.getId());
   }

   protected void fillFunctionArgumentsTypes(TestCase test) {
      // Iterables.filter returns a lazy view, so the type test runs while the loop below iterates,
      // inside the bound session.
      Iterable<TestElement> functions = Iterables.filter(test.getTestElements(), new Predicate<TestElement>() {
         public boolean apply(TestElement input) {
            return TestElement.ELEMENT_TYPE_FUNCTION.equals(input.getType());
         }
      });

      try {
         WorkSession session = this.workSessionService.getWorkSession(false);
         // The session stays bound for the whole loop, and the finally block unbinds it even when
         // filling the argument types throws.
         SessionManager.bind(session);
         for (TestElement f : functions) {
            this.functionArgumentService.fillArgumentsTypes(f.getName(), f.getFunctionArguments());
         }
      } finally {
         SessionManager.unbind();
      }

   }

   public abstract void open(TestDescriptor descriptor);

   public TestCase getTestCaseFromEventParameters(Object parameters) {
      // Any non-null argument must be a ShowEventParameters, or the cast throws a
      // ClassCastException.
      ShowEventParameters params = (ShowEventParameters)parameters;
      Object other = params != null ? params.getOther() : null;
      // A TestCaseWithResult is unwrapped to its test case. A plain TestCase is returned as it is,
      // and anything else, including null parameters, yields null.
      if (other instanceof TestCaseWithResult) {
         return ((TestCaseWithResult)other).getTestCase();
      } else {
         return other instanceof TestCase ? (TestCase)other : null;
      }
   }
}
