/*
 * Mutable holder for one chart's x-axis labels and its datasets, filled through the add methods
 * and sent to MppChart.drawChart. The getters return the live lists, and isEmpty looks only at the
 * labels.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import java.util.ArrayList;
import java.util.List;

public class MppChartData {
   private List<String> labels = new ArrayList();
   private List<MppChartDataSet> datasets = new ArrayList();

   public MppChartData() {
   }

   public List<String> getLabels() {
      return this.labels;
   }

   public void addLabel(String label) {
      this.labels.add(label);
   }

   public List<MppChartDataSet> getDatasets() {
      return this.datasets;
   }

   public void addDataset(MppChartDataSet dataset) {
      this.datasets.add(dataset);
   }

   public boolean isEmpty() {
      return this.labels.isEmpty();
   }
}
