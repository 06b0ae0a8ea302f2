package pl.dormezo.mpp.mp.service.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class PersistentExecutorProvider {

  private static final Logger LOG = LoggerFactory.getLogger(PersistentExecutorProvider.class);

  private Map<String, PersistentExecutor<?>> executors;

  /**
   * All executor beans are collected into one code lookup; a code listed by two executors fails
   * construction of this bean.
   */
  PersistentExecutorProvider(List<PersistentExecutor<?>> executorList) {
    executors = new HashMap<>();
    LOG.info("Registering persistent action executor beans");

    for (PersistentExecutor<?> executor : executorList) {
      for (String code : executor.getActionCodes()) {
        // The same code repeated within one executor cannot happen because getActionCodes returns
        // a Set.
        if (executors.containsKey(code)) {
          PersistentExecutor<?> otherExecutor = executors.get(code);
          LOG.error("Multiple executor binding for action code \"{}\": {}, {}",
              code, executor.getClass().getSimpleName(), otherExecutor.getClass().getSimpleName());
          throw new PersistentExecutorException("Multiple executor binding for action code \""
          + code + "\"");
        }
        executors.put(code, executor);
      }
    }
  }

  /**
   * Get executor for corresponding action code. This method will return null if there is no
   * such executor; this is an important indication of misconfiguration: this means we do not
   * have a persistence mechanism set up for this type of action.
   * @param action Action code may take any value that is a member of a map
   *               {@link #executors}.
   * @return Corresponding {@link PersistentExecutor} bean for action code or null.
   */
  PersistentExecutor<?> getExecutor(@NotNull String action) {
    // Exact, case-sensitive key match; null for unknown codes, which callers treat as
    // misconfiguration.
    return executors.get(action);
  }
}
