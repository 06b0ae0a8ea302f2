/*
 * Plain bean for one chart series, built on the server and serialized for the browser. Values only
 * grow through addValue, which appends, and getValues returns the same list object, so adding to
 * it changes the series too.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of an MppChart: its name, its color and its values in label order, as decimal text.
 * Sent to the browser as JSON {name, color, values}.
 */
public class MppChartDataSet {
   private String name;
   private String color;
   private List<String> values = new ArrayList<>();

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getColor() {
      return this.color;
   }

   public void setColor(String color) {
      this.color = color;
   }

   public List<String> getValues() {
      return this.values;
   }

   public void addValue(String value) {
      this.values.add(value);
   }
}
