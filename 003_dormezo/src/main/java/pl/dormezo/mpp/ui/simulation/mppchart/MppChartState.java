/*
 * Shared state of MppChart. Vaadin sends its bean properties (type, MPP id and parent id) to the
 * browser part of the component whenever they are set through MppChart's setters.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import com.vaadin.shared.ui.JavaScriptComponentState;

public class MppChartState extends JavaScriptComponentState {
   private static final long serialVersionUID = -6880939849148384896L;
   private String type;
   private String mppId;
   private String parentId;

   public MppChartState() {
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getMppId() {
      return this.mppId;
   }

   public void setMppId(String mppId) {
      this.mppId = mppId;
   }

   public String getParentId() {
      return this.parentId;
   }

   public void setParentId(String parentId) {
      this.parentId = parentId;
   }
}
