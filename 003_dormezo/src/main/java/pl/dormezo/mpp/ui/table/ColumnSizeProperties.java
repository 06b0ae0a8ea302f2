/*
 * Immutable pair of minimum and maximum column widths in pixels, kept in an inner Width object and
 * read through two getters. Nothing checks that the minimum does not exceed the maximum.
 */
package pl.dormezo.mpp.ui.table;

public class ColumnSizeProperties {
   private ColumnSizeProperties.Width widthProperties;

   public ColumnSizeProperties(int minWidthInPixel, int maxWidthInPixel) {
      this.widthProperties = new ColumnSizeProperties.Width(minWidthInPixel, maxWidthInPixel);
   }

   public int getMinWidth() {
      return this.widthProperties.minWidth;
   }

   public int getMaxWidth() {
      return this.widthProperties.maxWidth;
   }

   class Width {
      private int maxWidth;
      private int minWidth;

      Width(int min, int max) {
         this.minWidth = min;
         this.maxWidth = max;
      }
   }
}
