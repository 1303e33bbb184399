/*
 * Computes pixel widths for the columns of a TableGrid from the minimum and preferred content
 * widths the row renderers report, together with each cell's width and percentage settings. Every
 * pass builds one CellSpec per column and folds single-column cells into it. Cells spanning
 * several columns are recorded as (column, row) points, and SpanResizer applies them to the column
 * specs. layout stores the width to fill and runs computeSizes, which clamps percentages, sizes
 * fixed, percentage and unsized columns, fits the spanning cells and writes the result into the
 * returned sizes array. measureTotals runs only the gathering and span steps, to report the
 * table's minimum and maximum widths.
 */
package com.dallator.eop.editor.view;

import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.TableGrid.Cell;

import java.awt.Point;
import java.util.ArrayList;

public class TableSizer
{
  final int MAX_TOTAL = 100;
  /**
   * Created again by each measuring or sizing pass that finds spanning cells; computeSizes reuses
   * it for the final span fitting.
   */
  SpanResizer spanResizer = null;
  TableGrid model = null;
  /**
   * Result of the last layout, one width per column; this same array is handed back to the caller.
   */
  int[] sizes = null;
  /**
   * Supplies per-cell minimum and preferred widths; when it is null, every cell counts as 10
   * pixels both ways.
   */
  private TableRenderer.TableBoxRenderer sizing;
  /**
   * Width the last layout call asked to fill; distributeRemainder and distributeCells read this
   * field, not a parameter.
   */
  int available = 0;

  public TableSizer(TableGrid model, TableRenderer.TableBoxRenderer sizing)
  {
    this.sizing = sizing;
    this.model = model;
  }

  /**
   * The field must be set before computeSizes runs, because the later steps read it.
   */
  public int[] layout(int available)
  {
    this.available = available;
    computeSizes();

    return sizes;
  }

  /**
   * Repeats the gathering and span steps of computeSizes without touching available or sizes. It
   * returns {minimum total, maximum total} over all columns; when spans exist, both totals come
   * from the specs after resolveSpans has widened them.
   */
  public int[] measureTotals()
  {
    int maxTotal = 0;
    int minTotal = 0;
    boolean hasWidth = false;
    CellSpec useSpec = null;
    int columns = model.getColumnCount();
    int rows = model.getRowCount();
    ArrayList specs = new ArrayList();
    hasWidth = model.hasWidth();

    ArrayList spans = new ArrayList();

    // Each column gets a fresh CellSpec. Rows shorter than the column index are skipped, and only
    // cells whose getRowCount() is not 1 are considered.
    for (int column = 0; column < columns; column++)
    {
      CellSpec spec = new CellSpec();
      for (int row = 0; row < rows; row++)
      {
        if (model.getRow(row).size() > column)
        {
          Cell cell = model.getRow(row).cellAt(column);
          if (cell.getRowCount() != 1)
          {
            if (cell.getColSpan() > 1)
            {
              // Spanning cells are deferred so their width can be spread over several column specs
              // once every column has its own figures.
              spans.add(new Point(column, row));
            }
            else
            {
              applyCell(spec, row, cell, hasWidth);
            }
          }
        }
      }

      specs.add(spec);
      minTotal += spec.getMinWidth();
      maxTotal += spec.getMaxWidth();
    }

    if (spans.size() > 0)
    {
      spanResizer = new SpanResizer();
      spanResizer.resolveSpans(specs, spans);
      int[] sum = spanResizer.sumSpan(
        0,
        specs.size() - 1,
        specs);
      // Spans change individual specs, so the running sums are replaced by a full recount.
      minTotal = sum[0];
      maxTotal = sum[1];
    }

    return new int[]{minTotal, maxTotal};
  }

  /**
   * The steps run in a fixed order. Percentages are clamped before any width uses them. A fixed
   * table width is applied before the leftover percentage space is spread. Spanning cells are
   * fitted last, so their content minimum wins over any earlier scaling.
   */
  final void computeSizes()
  {
    int total = 0;
    int maxTotal = 0;
    int minTotal = 0;
    boolean hasWidth = false;
    boolean autoSize = true;
    CellSpec useSpec = null;

    int columns = model.getColumnCount();
    int rows = model.getRowCount();
    sizes = new int[columns];
    ArrayList specs = new ArrayList();
    hasWidth = model.hasWidth();

    ArrayList spans = new ArrayList();

    for (int column = 0; column < columns; column++)
    {
      CellSpec spec = new CellSpec();
      for (int row = 0; row < rows; row++)
      {
        if (model.getRow(row).size() > column)
        {
          Cell cell = model.getRow(row).cellAt(column);
          if (cell.getRowCount() != 1)
          {
            if (cell.getColSpan() > 1)
            {
              spans.add(new Point(column, row));
            }
            else
            {
              applyCell(spec, row, cell, hasWidth);
            }
          }
        }
      }

      specs.add(spec);
      maxTotal += spec.getMaxWidth();
      minTotal += spec.getMinWidth();

      // autoSize stays true only if no column reports percentage -1; distributeExtra uses it to
      // leave some two-column tables alone.
      if (spec.getPercentage() == -1)
      {
        autoSize = false;
      }
    }

    if (spans.size() > 0)
    {
      spanResizer = new SpanResizer();
      spanResizer.resolveSpans(specs, spans);
      int[] sum = spanResizer.sumSpan(
        0,
        specs.size() - 1,
        specs);
      minTotal = sum[0];
      maxTotal = sum[1];
    }

    // total is the sum of the percentages after clamping.
    total = clampPercentages(specs);

    // add missed width if present
    if (hasWidth)
    {
      // When the table has its own width, percentage and unsized columns are sized directly
      // against available.
      maxTotal = expandFixed(maxTotal, specs, total, available);
    }

    // distribute available space to restore percentages
    maxTotal = distributeExtra(
      maxTotal,
      specs,
      total,
      autoSize,
      hasWidth);

    // convert cells with span
    // to separate calls
    if (spans.size() > 0)
    {
      // Rechecks every spanning cell against the distributed widths and widens its columns where
      // its content minimum no longer fits.
      spanResizer.fitSpans(specs, spans);
      int[] sum = spanResizer.sumSpan(
        0,
        specs.size() - 1,
        specs);
      minTotal = sum[0];
      maxTotal = sum[1];
    }

    // calculate resulting columns sizes for table
    distributeCells(specs, maxTotal, minTotal, total);
  }

  /** distribute extra space to columns
   *  by stretching cell sizes
   */
  protected int distributeExtra(int maxTotal, ArrayList specs, int total, boolean autoSize, boolean hasWidth)
  {
    // There is nothing to spread when no percentage total is positive. This early return also
    // guarantees that distributeRemainder, which divides by total, always sees a positive value.
    if (total <= 0)
    {
      return maxTotal;
    }

    if (!hasWidth)
    {
      int count = specs.size();
      boolean doSpread = true;

      // An auto-sized two-column table whose first column is under 100 percent keeps its measured
      // widths; for example, columns of 30 and 70 percent are left as they are.
      if (autoSize)
      {
        if (count < 2)
        {
          doSpread = true;
        }
        else
        {
          CellSpec left = (CellSpec)specs.get(0);
          CellSpec right = (CellSpec)specs.get(1);

          if ((count == 2)
            && (left.getPercentage() < 100))
          {
            doSpread = false;
          }
        }
      }

      if (doSpread)
      {
        maxTotal = distributeRemainder(maxTotal, specs, total);
      }
    }
    return maxTotal;
  }

  /** modify width of auto and fixed cells
   *  to satisfy percents
   * @return modified percentages total
   */
  protected int clampPercentages(ArrayList specs)
  {
    // Keeps a running sum of every percentage that is not -1. The column that would push the sum
    // past 100 is trimmed to the remainder, and later positive percentages become 0. For example,
    // 60, 50, 20 becomes 60, 40, 0, with 100 returned.
    int total = 0;
    CellSpec last = null;
    for (int i = 0, size = specs.size(); i < size; i++)
    {
      CellSpec spec = (CellSpec)specs.get(i);
      if (total <= 100)
      {
        if (spec.getPercentage() != -1)
        {
          if (total + spec.getPercentage() > 100)
          {
            spec.setPercentage(
              100 - total);
            total = 100;
          }
          else
          {
            total += spec.getPercentage();
          }
        }
      }
      else
      {
        total = 100;
        if (spec.getPercentage() != -1)
        {
          spec.setPercentage(0);
        }
      }
    }
    return total;
  }

  /** distribute extra space
   *  to existed columns
   */
  private int distributeRemainder(int maxTotal, ArrayList specs, int total)
  {
    // Works out the table width that the percentages imply and resets each percentage column to
    // its share of that width. resolveUnsized then gives the unsized columns what remains.
    int newMax = 0;
    int size = 0;
    int originalSize = 0;
    ArrayList zeros = new ArrayList();
    int zeroSize = 0;
    int total2 = 0;
    CellSpec last = (CellSpec)specs.get(specs.size() - 1);
    /** calculate desired size for columns
     *  with percentables and fixed widths
     */
    if (total == 100)
    {
      // When the percentages cover the whole table, the full available width is the target.
      size = available;
    }
    else
    {
      // max ends as the width of the columns without a positive percentage, and maxSize as the
      // widest table any percentage column implies. For example, 200 pixels of other columns with
      // 50 percent in use gives 400. A 25 percent column that is already 150 wide implies 600, so
      // size becomes 600.
      int max = maxTotal;
      int maxSize = 0;

      for (int i = 0; i < specs.size(); i++)
      {
        CellSpec spec = (CellSpec)specs.get(i);

        if (spec.getPercentage() > 0)
        {
          max -= spec.getMaxWidth();
          maxSize = Math.max(
            (int)(spec.getMaxWidth() * 100 / (float)spec.getPercentage()),
            maxSize);
        }
      }

      if (max <= 0)
      {
        max = maxTotal;
      }

      size = Math.max(
        Math.round(max * 100f / (100 - total)),
        maxSize);
    }

    // calculate actual size
    for (int sizeIndex = 0; sizeIndex < specs.size(); sizeIndex++)
    {
      CellSpec spec = (CellSpec)specs.get(sizeIndex);

      // adjust spec for percents
      if (spec.getPercentage() != -1)
      {
        float percent = spec.getPercentage() / 100f;
        // A lone column takes the whole target width. A new width is only taken when it exceeds
        // the column minimum.
        int maxWidth = (specs.size() == 1 ? size : (int)(size * percent));

        if (maxWidth > spec.getMinWidth())
        {
          spec.setMaxWidth(maxWidth);
        }

        newMax += spec.getMaxWidth();
        total2 += spec.getMaxWidth();
      }
      else
      {
        // A positive align marks a fixed-width column, which keeps its width; the remaining
        // columns are collected as unsized.
        if (spec.getAlign() > 0)
        {
          newMax += spec.getMaxWidth();
        }
        else
        {
          zeros.add(new Integer(sizeIndex));
          zeroSize += spec.getMaxWidth();
        }
      }

      originalSize += spec.getMaxWidth();
    }

    // total2 holds the percentage columns' width. It is scaled by 100/total to the table width
    // those columns imply, so 300 pixels at 50 percent becomes 600. The unsized columns then share
    // whatever the percentage and fixed columns leave of it.
    if (originalSize != size)
    {
      double zeroWidth = (100 / (float)total);
      total2 = Math.round(total2 * (float)zeroWidth);
      return resolveUnsized(total2, newMax, zeros, specs, zeroSize);
    }

    return newMax + zeroSize;
  }
  /** resize columns with no explicitly defined width
   */
  protected int resolveUnsized(int totalSize, int newMax, ArrayList zerosSpecs, ArrayList allSpecs, int zerosSize)
  {
    // Shares totalSize minus newMax among the listed columns in proportion to their current
    // maximum widths, with at least 10 pixels to share. A share only replaces a width when it
    // exceeds the column minimum. For example, 300 pixels over columns of 100 and 50 gives 200 and
    // 100.
    if (zerosSpecs.size() == 0)
    {
      return newMax;
    }

    CellSpec spec = null;

    int zeroAvalable = totalSize - newMax;

    if (zeroAvalable < 10)
    {
      zeroAvalable = 10;
    }

    int remainderTotal = 0;

    for (int ii = 0; ii < zerosSpecs.size(); ii++)
    {
      spec = (CellSpec)allSpecs.get(((Integer)zerosSpecs.get(ii)).intValue());

      int ss = (int)(zeroAvalable * (spec.getMaxWidth() / (float)zerosSize));

      if (ss > spec.getMinWidth())
      {
        spec.setMaxWidth(ss);
      }

      remainderTotal += spec.getMaxWidth();
    }

    return newMax + remainderTotal;
  }

  /** enlarge columns with fixed or percentables widths
   *  if required width present in table
   */
  protected int expandFixed(int maxTotal, ArrayList specs, int total, int available)
  {
    // Sizes columns against the table's own width. A positive-percentage column gets that fraction
    // of available but never less than its minimum, so 20 percent of 500 gives 100. Fixed-width
    // columns drop to their minimum once the percentages claim 100. Unsized columns share the rest
    // through resolveUnsized.
    int newMax = 0;
    int zeroTotal = 0;
    int specsCount = specs.size();
    ArrayList zeros = new ArrayList();
    CellSpec spec = null;
    int zeroSize = 0;

    // metadata has width, distribute it for percent
    // and non-aligned columns
    for (int i = 0; i < specsCount; i++)
    {
      spec = (CellSpec)specs.get(i);

      if (spec.getPercentage() > 0)
      {
        float df = spec.getPercentage() / 100f;
        spec.setMaxWidth(Math.max(
          Math.round(available * df),
          spec.getMinWidth()));
        newMax += spec.getMaxWidth();
      }
      else
      {
        if (spec.getAlign() > 0)
        {
          if (total >= 100)
          {
            spec.setMaxWidth(spec.getMinWidth());
          }
          newMax += spec.getMaxWidth();
        }
        else
        {
          zeroTotal += spec.getMaxWidth();
          zeros.add(new Integer(i));
        }
      }
    }

    return resolveUnsized(available, newMax, zeros, specs, zeroTotal);
  }

  /**
   * If even the minimums exceed available, every column gets its minimum. If the maximums exceed
   * available, the widths are interpolated. If everything fits and the table has a width, the
   * stretchable columns take the slack.
   */
  protected void distributeCells(ArrayList specs, int maxTotal, int minTotal, int total)
  {
    int specCount = specs.size();
    int available = this.available;
    CellSpec spec = null;

    // remove possible error for fixed size
    // to prevent resizing
    if (minTotal > available)
    {
      for (int i = 0; i < specCount; i++)
      {
        spec = (CellSpec)specs.get(i);
        sizes[i] = spec.getMinWidth();
      }
    }
    else
    {
      if (maxTotal <= available)
      {
        if (model.hasWidth())
        {
          // table has default width
          // so autosize is discouraged
          growStretched(available, specs, minTotal, maxTotal);
        }
      }
      else
      {
        // interpolate between min and max

        interpolate(available, specs, minTotal, maxTotal);
      }

      // adjust total

      for (int i = 0; i < specCount; i++)
      {
        spec = (CellSpec)specs.get(i);
        sizes[i] = spec.getMaxWidth();
      }

      // adjust all values to supplied width
      // interpolarions has some rounding

      if (model.hasWidth())
      {
        // Rounding can leave the sum short of available, so the missing pixels are added one per
        // column from the left, wrapping round; 3 missing pixels go to columns 0, 1 and 2. A sum
        // above available is left unchanged.
        int sizeSum = 0;
        for (int i = 0; i < sizes.length; i++)
        {
          sizeSum += sizes[i];
        }

        int leftOver = available - sizeSum;

        int index = 0;
        while (leftOver > 0)
        {
          sizes[index]++;
          if (index == sizes.length - 1)
          {
            index = -1;
          }
          index++;
          leftOver--;
        }
      }
    }
  }

  /** Interpolate specified total maximum over minimum
   */
  protected void interpolate(
    int available,
    ArrayList specs,
    int minTotal,
    int maxTotal)
  {
    // Only called when available lies between minTotal and maxTotal, so the denominator is
    // positive and factor falls between 0 and 1. For example, available 300 with totals 200 and
    // 400 gives 0.5, so a column ranging from 50 to 150 becomes 100.
    float factor = (available - minTotal) / (float)(maxTotal - minTotal);
    CellSpec spec = null;

    for (int i = 0; i < specs.size(); i++)
    {
      spec = ((CellSpec)specs.get(i));
      int min = spec.getMinWidth();
      spec.setMaxWidth(
        min + Math.round((spec.getMaxWidth() - min) * factor));
    }
  }

  /** if possible spread extra space
   *  to stretched cells
   */
  protected void growStretched(int available, ArrayList specs, int minTotal, int maxTotal)
  {
    // Only columns whose align exceeds 1 grow. available minus maxTotal is split among them in
    // proportion to their maximum widths, so 100 spare pixels over columns of 100 and 300 adds 25
    // and 75.
    CellSpec spec;
    CellSpec stretched = null;
    ArrayList fixed = new ArrayList();
    ArrayList stretch = new ArrayList();
    int total = 0;
    int stretchTotal = 0;

    for (int i = 0; i < specs.size(); i++)
    {
      spec = ((CellSpec)specs.get(i));
      if (spec.getPercentage() == -1
        && spec.getAlign() == -1)
      {
        fixed.add(new Integer(i));
        total += spec.getMaxWidth();
      }
      else if (spec.getAlign() > 1)
      {
        stretchTotal += spec.getMaxWidth();
        stretch.add(new Integer(i));

      }
    }

    // spread extra space over stretched columns
    if (stretch.size() > 0)
    {
      int stretchSize = available - maxTotal;

      for (int i = 0; i < stretch.size(); i++)
      {
        spec = (CellSpec)specs.get(((Integer)stretch.get(i)).intValue());
        spec.setMaxWidth(spec.getMaxWidth() +
          (Math.round(
            stretchSize * (spec.getMaxWidth() / (float)stretchTotal))));
      }
    }
  }

  /**
   * Folds one single-column cell into its column spec and only ever raises values: the minimum
   * comes from the renderer, the percentage from a width type 2 cell, and the maximum from either
   * a fixed width or the preferred width.
   */
  private void applyCell(CellSpec spec, int row, Cell cell, boolean hasWidth)
  {
    if (spec == null)
    {
      throw new IllegalArgumentException("Argument can't be null");
    }
    // get defines widthes of cell's content
    TableRenderer.TableBoxRenderer.RowRenderer.CellRenderer cRend = sizing != null ?
      sizing.getRowRenderer(row).getCellRenderer(cell) : null;

    // Without a renderer the cell counts as 10 pixels both ways; preferred is then lifted to at
    // least the minimum.
    int minWidth = cRend != null ? cRend.getMinWidth() : 10;
    int preferred = cRend != null ? cRend.getPreferredWidth() : 10;
    if (minWidth > preferred)
    {
      preferred = minWidth;
    }

    // width specification for cell
    int widthValue = cell.getWidthValue();
    boolean percentValue = cell.getWidthType() == 2;
    int widthType = cell.getWidthType();

    if (percentValue)
    {
      if (spec.getPercentage() < widthValue)
      {
        spec.setPercentage(widthValue);
      }
    }

    int colspan = cell.getColSpan();

    // set modifiers
    if (minWidth > spec.getMinWidth())
    {
      spec.setMinWidth(minWidth);
    }

    // A width type 1 cell sets a fixed width. align records the requested width, and the maximum
    // is raised to it but never below the content minimum. For example, a request of 40 with a
    // minimum of 60 stores align 40 and maximum 60.
    if (widthType == 1 && colspan <= 1)
    {
      int recommended = (int)(widthValue / (float)colspan);

      // if renderer returned smaller width - use minimal
      int maxWidth;
      if (recommended < minWidth)
      {
        maxWidth = minWidth;
      }
      else
      {
        maxWidth = recommended;
      }

      // set alignment width
      spec.setAlign(recommended);

      if (spec.getMaxWidth() < maxWidth)
      {
        // set maximum width
        spec.setMaxWidth(maxWidth);
      }
    }
    else
    {
      // Any other cell only raises the maximum to its preferred content width.
      if (spec.getMaxWidth() < preferred)
      {
        spec.setMaxWidth(preferred);

        if (colspan > 1)
        {
          spec.setColspan(colspan);
          spec.setRowspan(row);
        }
      }
    }
  }

  /** release resources allocated in layout() method
   *
   */
  public void release()
  {
    // model is set only in the constructor, so layout and measureTotals cannot run after this.
    model = null;

    if (sizing != null)
    {
      sizing.clearCache();
    }

    sizes = null;
  }

  /**
   * Adjusts the column specs for cells spanning several columns, using the outer model and
   * renderer. Each span is a Point whose x is the column and y is the row, and it must end within
   * the column list.
   */
  class SpanResizer
  {
    /**
     * For each span, content widths are first spread over the columns and the span is summed
     * again. A percentage cell whose columns hold less percentage than it asks for has the
     * percentages redistributed. A fixed-width cell over columns with no align has its width
     * shared out.
     */
    void resolveSpans(ArrayList specs, ArrayList spans)
    {
      Point point = null;
      Cell cell = null;
      int[] sum = null;
      for (int i = 0; i < spans.size(); i++)
      {
        point = (Point)spans.get(i);
        cell = model.getRow(point.y).cellAt(point.x);

        // calculate total width
        sum = sumSpan(
          point.x,
          point.x + cell.getColSpan() - 1,
          specs);

        spreadSpan(cell, specs, point.y, point.x, sum);

        sum = sumSpan(
          point.x,
          point.x + cell.getColSpan() - 1,
          specs);

        // check for available space is enouth
        // to allocate spanning cell
        if (cell.getWidthType() == 2)
        {
          if (sum[3] < cell.getWidthValue())
          {
            // check for table contains
            // items eligible for resize
            // otherwise deny operation
            shrinkSpan(cell, specs, point.x, sum);
          }
        }
        else if (sum[2] <= 0)
        {
          if (cell.getWidthType() == 1)
          {
            growSpan(cell, specs, point.x, sum[1]);
          }
        }
      }
    }

    /**
     * When the cell minimum exceeds the columns' summed minimum, the deficit is shared by each
     * column's slack, or evenly if there is none. Maximums are scaled by preferred over maxTotal.
     * For example, a cell minimum of 120 against totals of 80 and 160 gives a 30-to-90 column
     * round(40 times 60 over 80) = 30 more minimum; a preferred width of 200 turns its maximum of
     * 90 into 113.
     */
    private void spreadSpan(Cell cell, ArrayList specs, int row, int column, int[] sum)
    {
      int spanWidth = cell.getWidthValue();
      int minWidth;
      int minWidthSpread = 0;
      int minTotal = sum[0];
      int maxTotal = sum[1];
      int colspan = cell.getColSpan();
      int endSpan = column + colspan - 1;
      CellSpec spec;

      TableRenderer.TableBoxRenderer.RowRenderer.CellRenderer cRend = sizing != null ?
        sizing.getRowRenderer(row).getCellRenderer(cell) : null;
      int preferred = cRend == null ? 10 : cRend.getPreferredWidth();
      minWidth = cRend == null ? 10 : cRend.getMinWidth();

      // increase span to spanned cell
      for (int i = column; i <= endSpan; i++)
      {
        spec = ((CellSpec)specs.get(i));

        if (minWidth > minTotal)
        {
          minWidthSpread = 0;

          if (minTotal < maxTotal)
          {
            minWidthSpread =
              Math.round(
              (float)((minWidth - minTotal)
              * (spec.getMaxWidth() - spec.getMinWidth()))
              / (maxTotal - minTotal));
          }
          else
          {
            minWidthSpread = Math.round((float)(minWidth - minTotal) / colspan);
          }

          spec.setMinWidth(spec.getMinWidth() + minWidthSpread);
        }

        if (preferred > maxTotal)
        {
          spec.setMaxWidth(
            Math.round((float)(preferred * spec.getMaxWidth()) / maxTotal));
        }
      }
    }

    /**
     * sum[3] is the columns' percentage total and sum[1] their width. When some percentage is held
     * and the columns without one still have width, the percentage columns keep their values. The
     * others then split the missing percent by maximum width, at least 1 each, with align cleared.
     * When freeSpace is 0, the existing percentages are scaled up instead, so 10 and 20 under a 60
     * percent cell become 20 and 40.
     */
    private void shrinkSpan(Cell cell, ArrayList specs, int constrain, int[] sum)
    {
      int spanWidth = cell.getWidthValue();
      int freeSpace = sum[1];
      int spanned = sum[3];
      int colspan = cell.getColSpan();
      int endSpan = constrain + colspan - 1;
      CellSpec spec;
      int width = spanWidth;

      if (spanned > 0)
      {
        // narrow available space
        spanWidth -= spanned;

        for (int i = constrain;
             i <= endSpan;
             i++)
        {
          spec = ((CellSpec)specs.get(i));

          if (spec.getPercentage() > 0)
          {
            freeSpace -= spec.getMaxWidth();
          }
        }

        // check for table has free columns
        if (freeSpace == 0)
        {
          // no free columns, so
          // use allocated space
          spanWidth = width;
        }
        else
        {
          spanned = width;
        }
      }

      for (int i = constrain;
           i <= endSpan;
           i++)
      {
        spec = ((CellSpec)specs.get(i));

        if (spec.getPercentage() > 0)
        {
          spec.setPercentage(
            Math.round(spec.getPercentage() / (float)spanned * width));
        }
        else
        {
          int value = Math.round(spec.getMaxWidth() / (float)freeSpace * spanWidth);
          if (value == 0)
          {
            value = 1;
          }
          spec.setPercentage(value);
          spec.setAlign(0);
        }
      }
    }

    /**
     * Shares the cell's fixed width over its columns in proportion to their maximums. Each share
     * is stored as the column's align and raises its maximum. For example, 300 over maximums of 50
     * and 100 gives 100 and 200.
     */
    private void growSpan(Cell cell, ArrayList specs, int constrain, int spanAvailable)
    {
      int width = cell.getWidthValue();
      CellSpec spec;

      int colspan = cell.getColSpan();
      int endSpan = constrain + colspan - 1;

      for (int i = constrain; i <= endSpan; i++)
      {
        spec = ((CellSpec)specs.get(i));
        int capacity = (int)(width * (spec.getMaxWidth() / (float)spanAvailable));

        spec.setAlign(capacity);

        if (capacity > spec.getMaxWidth())
        {
          spec.setMaxWidth(capacity);
        }
      }

    }

    /**
     * Spreads the gap between spanWidth and the columns' maximum total in proportion to each
     * maximum, then pins both minimum and maximum to the grown width. For example, 200 over
     * maximums of 50 and 100 gives 66 and 133; truncation can leave the sum a pixel short.
     */
    private void stretchSpan(Cell cell, ArrayList specs, int constrain, int[] sum, int spanWidth)
    {
      CellSpec spec;
      int currentWidth = sum[1];
      int currentMin = sum[0];
      int colspan = cell.getColSpan();
      int endSpan = constrain + colspan - 1;
      int stretchAvailable = spanWidth - currentWidth;

      for (int i = constrain; i <= endSpan; i++)
      {
        spec = ((CellSpec)specs.get(i));

        int width = (int)(stretchAvailable * (spec.getMaxWidth() / (float)currentWidth));

        if ((width + spec.getMaxWidth()) > spec.getMinWidth())
        {
          spec.setMinWidth(
            width + spec.getMaxWidth());
          spec.setMaxWidth(spec.getMinWidth());
        }
      }
    }

    /**
     * Sums the columns from from to to, inclusive, and returns {minimum total, maximum total, sum
     * of positive aligns, sum of positive percentages}; callers read the array by these positions.
     */
    int[] sumSpan(int from, int to, ArrayList specs)
    {
      int minTotal = 0;
      int maxTotal = 0;
      int align = 0;
      int perc = 0;
      CellSpec spec;

      for (int i = from; i <= to; i++)
      {
        spec = ((CellSpec)specs.get(i));
        minTotal += spec.getMinWidth();
        maxTotal += spec.getMaxWidth();
        align += (spec.getAlign() > 0 ? spec.getAlign() : 0);
        perc += (spec.getPercentage() > 0 ? spec.getPercentage() : 0);
      }

      return new int[]
        {
          minTotal,
          maxTotal,
          align,
          perc
        };
    }

    /**
     * Runs after widths are distributed. Any spanning cell whose renderer minimum exceeds its
     * columns' maximum total has them stretched by stretchSpan; without a sizing object the
     * minimum counts as 10. A colspan below 1 throws a RuntimeException.
     */
    void fitSpans(ArrayList specs, ArrayList spans)
    {
      CellSpec spec;
      Point point;
      Cell cell;
      int[] sum = null;
      int colspan = 0;

      for (int i = 0; i < spans.size(); i++)
      {
        point = (Point)spans.get(i);
        cell = model.getRow(point.y).cellAt(point.x);
        colspan = cell.getColSpan();

        sum = sumSpan(
          point.x,
          point.x + colspan - 1,
          specs);

        if (cell.getColSpan() < 1)
        {
          throw new RuntimeException("Cell not contain span");
        }
        else
        {
          TableRenderer.TableBoxRenderer.RowRenderer.CellRenderer renderer = sizing != null ? sizing.getRowRenderer(point.y).getCellRenderer(cell) : null;
          int cellSize = sizing != null ? renderer.getMinWidth() : 10;
          if (cellSize > sum[1])
          {
            // fit span to zones
            stretchSpan(cell, specs, point.x, sum, cellSize);
          }
        }
      }
    }
  }
}
