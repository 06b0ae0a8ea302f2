/*
 * One-method navigation step, plus the NAVIGATED_BACK marker value.
 */
package pl.dormezo.mpp.ui.bus.actions;

@FunctionalInterface
public interface NavigationAction {
  
  public static final String NAVIGATED_BACK = "NAVIGATED_BACK";
  
  public void process();

}
