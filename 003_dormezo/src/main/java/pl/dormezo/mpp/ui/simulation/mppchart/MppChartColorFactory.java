/*
 * Spring bean that hands out chart colours by index from the semicolon-separated mpp.chart.colors
 * property, wrapping around when the index passes the end of the list.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MppChartColorFactory {
   @Value("${mpp.chart.colors}")
   private String colors;
   private String[] colorsTab;

   public MppChartColorFactory() {
   }

   public String getColor(int index) {
      this.initColorsTab();
      int i = this.getIndex(index);
      return this.colorsTab[i];
   }

   /**
    * Wraps indexes beyond the list. With five colours, index 7 gives 7 % 5 = 2.
    */
   private int getIndex(int index) {
      if (index >= this.colorsTab.length) {
         return index % this.colorsTab.length;
      } else {
         return index;
      }
   }

   /**
    * Splits the property lazily on first use, after Spring has injected it, and then reuses the
    * array.
    */
   private void initColorsTab() {
      if (this.colorsTab == null) {
         this.colorsTab = this.colors.split(";");
      }

   }
}
