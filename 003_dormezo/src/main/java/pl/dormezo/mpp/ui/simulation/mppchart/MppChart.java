/*
 * Server side of a Vaadin JavaScript component that loads Chart.min.js and mpp_chart.js in the
 * browser. The three setters write into the shared MppChartState, which Vaadin sends to the
 * client. drawChart either calls the client's clear function or serializes the chart data to a
 * string and calls readDataAndDraw with it.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;

import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

@JavaScript({"Chart.min.js", "mpp_chart.js"})
public class MppChart extends AbstractJavaScriptComponent {

   private static final long serialVersionUID = -6810821108482951699L;
   private transient ObjectReaderWriter readerWriter;

   public MppChart(ObjectReaderWriter readerWriter) {
      this.readerWriter = readerWriter;
   }

   // The cast holds because Vaadin creates the state object from the type that getState declares.
   protected MppChartState getState() {
      return (MppChartState) super.getState();
   }

   public void setMppId(String id) {
      this.getState().setMppId(id);
   }

   public void setType(String type) {
      this.getState().setType(type);
   }

   public void setParentId(String id) {
      this.getState().setParentId(id);
   }

   public void drawChart(MppChartData series) {
      // Emptiness is judged by labels alone, so data that has datasets but no labels still clears
      // the chart.
      if (series.isEmpty()) {
         this.callFunction("clear", new Object[0]);
      } else {
         String seriesString = this.readerWriter.write(series);
         this.callFunction("readDataAndDraw", new Object[]{seriesString});
      }

   }

   public void resizeChart() {
      this.callFunction("resizeFromServer", new Object[0]);
   }
}
