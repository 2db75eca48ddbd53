/*
 * Renders a statistics chart as a PNG image into an HTTP response. The result_type request
 * parameter picks one of sixteen JFreeChart layouts. The static renderChart reads a CountConfig
 * from the session, which supplies the title, axis labels and dataset. For any numeric type other
 * than 1 it also loads name/value styling options from the xt_count_chart_option table into a map.
 * Types 1 to 11 use fixed styling, types 12 to 16 take colours, fonts and label switches from that
 * map, and the map's width and height options set the image size.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.EmptyBlock;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

/**
 * Carries six public text settings for a chart; the static renderChart works only from the
 * request, the session and the database options and does not read them.
 */
public class ChartServlet   {

  public String chartTitle;

  public String xAxisTitle;

  public String yAxisTitle;

  public String dataSourceName;

  public String footnote;

  public String footer;

  /**
   * Leaves all six fields null.
   */
  public ChartServlet() {
  }

  public ChartServlet(String chartTitle, String xAxisTitle, String yAxisTitle,
      String dataSourceName, String footnote, String footer) {
 
    this.chartTitle = chartTitle;
    this.xAxisTitle = xAxisTitle;
    this.yAxisTitle = yAxisTitle;
    this.dataSourceName = dataSourceName;

    this.footnote = footnote;
    this.footer = footer;
    
  }

  /**
   * Builds a new instance holding the same six field values; since Strings are immutable, later
   * reassigning a field on one object never changes the other.
   */
  public ChartServlet copy() {
    return new ChartServlet(chartTitle, xAxisTitle, yAxisTitle, dataSourceName, footnote, footer);
  }

  /**
   * Renders the configured chart as a PNG image into the response.
   */
  @SneakyThrows
  public static void renderChart(HttpServletRequest request,
      HttpServletResponse response) {
    // The session attribute name comes from the modul_id parameter, so the caller must have stored
    // a CountConfig under that name; its title, axis labels and dataset feed every branch below,
    // and its countId selects the option rows.
    CountConfig config = (CountConfig) request.getSession().getAttribute(request.getParameter("modul_id"));
    String type = request.getParameter("result_type");
    // A missing result_type or "0" becomes type 1, the plain horizontal bar chart, which also
    // skips the option query below.
    if(type==null||type.equalsIgnoreCase("0"))type="1";

    JFreeChart chart = null;
    boolean isLegend = false;
    // The stream is obtained before any chart work so the finally block at the end can close it
    // even when building or writing the chart throws; with @SneakyThrows, checked exceptions such
    // as IOException leave the method without being declared.
    OutputStream out = response.getOutputStream();
    // Option name to option value, both Strings; it stays empty for type 1 and for non-numeric
    // types, so every lookup in those cases yields null.
    Map chartMap = new HashMap();
    // only numeric chart types are put into the query
    if (!type.equalsIgnoreCase("1") && type.matches("\\d+")) {
      // For type "12" this selects the option rows stored for the config's countId under type 12;
      // "1" and "abc" never reach this query.
      String sql_option = "select name,value from xt_count_chart_option where count_id='" + config.countId+
              "' and type='" + type+"'";
      String[] conditionStrings = QueryUtil.query(sql_option);
      // The result is read as a flat array of alternating name and value entries, two entries per
      // option row.
      for (int i = 0; i < conditionStrings.length; i += 2) {
        // A name that appears in several rows keeps the value from its last occurrence, because
        // put overwrites.
        chartMap.put(conditionStrings[i], conditionStrings[i + 1]);
      }
    }
    // The flag is true only for the text "true" in any letter case. Types 12, 13, 14 and 16 pass
    // it to the factories as the legend switch, while types 1 to 11 always create a legend.
    if (chartMap.get("is_show_legend") != null &&
        ((String) chartMap.get("is_show_legend")).equalsIgnoreCase("true")) {
      isLegend = true;
    }
    // This try has only a finally block, so exceptions are not caught here and propagate after the
    // stream is closed.
    try {
      if (type.equalsIgnoreCase("1"))  {//默认图
        // Type 1: horizontal bars with a legend and tooltips and without URLs.
        chart = ChartFactory.createBarChart(
            config.title,
            config.categoryAxisLabel,
            config.valueAxisLabel,
            config.dataset,
            PlotOrientation.HORIZONTAL,
            true, true,
            false);
      }
      else if(type.equalsIgnoreCase("2"))  {//默认旋转图
        // Type 2 is type 1 turned vertical, with the category labels below tilted.
        chart = ChartFactory.createBarChart(
            config.title,
            config.categoryAxisLabel,
            config.valueAxisLabel,
            config.dataset,
            PlotOrientation.VERTICAL,
             true, true,
            false);
        CategoryPlot plot = (CategoryPlot) chart.getPlot();

        //display category labels rotated
        CategoryAxis axis = plot.getDomainAxis();
        // Unlimited label lines let long category names wrap instead of being shortened, and the
        // next call tilts them 45 degrees (PI / 4 radians) upward.
        axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
        axis.setCategoryLabelPositions(
            CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));
      }
      else if(type.equalsIgnoreCase("3"))  {//3D图
         // Type 3: 3D bars laid out horizontally, with default axis labels.
         chart = ChartFactory.createBarChart3D(config.title,
            config.categoryAxisLabel,
            config.valueAxisLabel,
            config.dataset,
            PlotOrientation.
            HORIZONTAL,
            true, true,
            false);

       }
       else if(type.equalsIgnoreCase("4"))  {//3D旋转图
            // Type 4: vertical 3D bars with the same 45 degree category labels as type 2.
            chart = ChartFactory.createBarChart3D(
            config.title,
            config.categoryAxisLabel,
            config.valueAxisLabel,
            config.dataset,
            PlotOrientation.VERTICAL,
            true, true,
           false);
 CategoryPlot plot = (CategoryPlot) chart.getPlot();

       //display category labels rotated
       CategoryAxis axis = plot.getDomainAxis();
       axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
       axis.setCategoryLabelPositions(
           CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));

        }
   else if(type.equalsIgnoreCase("5"))  {//阶梯图
     // Type 5: a layered bar chart, where each category's series are drawn overlapping at one
     // position with narrowing widths instead of side by side.
     chart= ChartFactory.createBarChart(
          config.title,
           config.categoryAxisLabel,
           config.valueAxisLabel,
           config.dataset,
           PlotOrientation.HORIZONTAL,
           true, true,false);

        // The category labels are tilted as in type 2, here along the category axis of a
        // horizontal chart.
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        //display category labels rotated
        CategoryAxis categoryaxis1 = plot.getDomainAxis();
        categoryaxis1.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
        
        categoryaxis1.setCategoryLabelPositions(
                CategoryLabelPositions.
                createUpRotationLabelPositions(Math.PI / 4.0));

        // Light grey plot area with white gridlines in both directions.
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);

        // set the range axis to display integers only...
        NumberAxis numberaxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the value axis on whole numbers, giving ticks such as 0, 1, 2
        // instead of 0.5 steps.
        numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // disable bar outlines...
        LayeredBarRenderer renderer = new LayeredBarRenderer();
        renderer.setDrawBarOutline(false);
        // The layered renderer replaces the factory's bar renderer, and descending row order makes
        // the plot draw the series from the last to the first.
        plot.setRenderer(renderer);
        plot.setRowRenderingOrder(SortOrder.DESCENDING);

        // Series 0 to 2 get blue, green and red paints, each paired with a dark shade of the same
        // hue; any further series keep the renderer's default colours.
        GradientPaint gp0 = new GradientPaint(
                0.0f,
                0.0f,
                Color.blue,
                0.0f,
                0.0f,
                new Color(0, 0, 64));
        GradientPaint gp1 = new GradientPaint(
                0.0f,
                0.0f,
                Color.green,
                0.0f,
                0.0f,
                new Color(0, 64, 0));
        GradientPaint gp2 = new GradientPaint(
                0.0f,
                0.0f,
                Color.red,
                0.0f,
                0.0f,
                new Color(64, 0, 0));
        renderer.setSeriesPaint(0, gp0);
        renderer.setSeriesPaint(1, gp1);
        renderer.setSeriesPaint(2, gp2);        
}
else if  (type.equalsIgnoreCase("6"))  {//阶梯旋转图
       // Type 6 repeats type 5 with vertical orientation.
       chart= ChartFactory.createBarChart(
      config.title,
      config.categoryAxisLabel,
      config.valueAxisLabel,
      config.dataset,
      PlotOrientation.VERTICAL,
      true, true, false);

        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        //display category labels rotated
        CategoryAxis categoryaxis1 = plot.getDomainAxis();
        categoryaxis1.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
        categoryaxis1.setCategoryLabelPositions(CategoryLabelPositions.
                createUpRotationLabelPositions(Math.PI / 4.0));

        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);

        // set the range axis to display integers only...
        NumberAxis numberaxis = (NumberAxis) plot.getRangeAxis();
        numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // disable bar outlines...
       LayeredBarRenderer renderer = new LayeredBarRenderer();
        renderer.setDrawBarOutline(false);
        plot.setRenderer(renderer);
        plot.setRowRenderingOrder(SortOrder.DESCENDING);

        GradientPaint gp0 = new GradientPaint(
                0.0f,
                0.0f,
                Color.blue,
                0.0f,
                0.0f,
                new Color(0, 0, 64));
        GradientPaint gp1 = new GradientPaint(
                0.0f,
                0.0f,
                Color.green,
                0.0f,
                0.0f,
                new Color(0, 64, 0));
        GradientPaint gp2 = new GradientPaint(
                0.0f,
                0.0f,
                Color.red,
                0.0f,
                0.0f,
                new Color(64, 0, 0));
        renderer.setSeriesPaint(0, gp0);
        renderer.setSeriesPaint(1, gp1);
        renderer.setSeriesPaint(2, gp2);
      }

  else if(type.equalsIgnoreCase("7"))  {//饼图
      // Type 7: one pie per dataset row (TableOrder.BY_ROW), whose slices are that row's column
      // values.
      chart = ChartFactory.createMultiplePieChart(
      config.title,
      config.dataset,
      TableOrder.BY_ROW,
      true, true, false);
  }
  else if(type.equalsIgnoreCase("8"))  {//3D饼图
     // Type 8: the same one-pie-per-row layout drawn in 3D.
     chart = ChartFactory.createMultiplePieChart3D(
      config.title,
      config.dataset,
      TableOrder.BY_ROW,
      true, true,
      false);
  }
  else if(type.equalsIgnoreCase("9"))  {//面积图
    // Type 9: a vertical area chart with default styling.
    chart = ChartFactory.createAreaChart(
      config.title,
      config.categoryAxisLabel,
      config.valueAxisLabel,
      config.dataset,
      PlotOrientation.VERTICAL,
      true, true, false);
    }
    else if(type.equalsIgnoreCase("10"))  {//折线图
     // Type 10: a vertical line chart on a white background with tilted category labels.
     chart = ChartFactory.createLineChart(
      config.title,
      config.categoryAxisLabel,
      config.valueAxisLabel,
      config.dataset,
      PlotOrientation.VERTICAL,
      true, true, false);
      chart.setBackgroundPaint(Color.white);

      final CategoryPlot plot = chart.getCategoryPlot();
      // customise the domain axis...
     final CategoryAxis axis = plot.getDomainAxis();
      axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
      axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));

      // The cast holds because createLineChart installs a LineAndShapeRenderer; a white fill with
      // outlines draws each data point as a hollow marker in its series colour.
      final LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
      renderer.setLinesVisible(true);
      renderer.setShapesVisible(true);
      renderer.setDrawOutlines(true);
      renderer.setUseFillPaint(true);
      renderer.setDrawOutlines(true);
      renderer.setFillPaint(Color.white);
    }
    else if(type.equalsIgnoreCase("11"))  {//分层图
     // Type 11: vertical stacked 3D bars, with each category's series piled into one column.
     chart = ChartFactory.createStackedBarChart3D(config.title,config.categoryAxisLabel,config.valueAxisLabel,config.dataset,PlotOrientation.VERTICAL,true, true, false);
      chart.setBackgroundPaint(Color.white);
      CategoryPlot plot = (CategoryPlot) chart.getPlot();
      //display category labels rotated
      CategoryAxis axis = plot.getDomainAxis();
      axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
      axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));
   }

   else if(type.equalsIgnoreCase("12")) {//自定义图
      // Type 12 is the configurable bar chart: is_vertical "true" gives vertical bars and any
      // other value gives horizontal ones. Like every option read in this branch, the key must
      // exist, since a null value fails at equalsIgnoreCase with a NullPointerException.
      if (((String) chartMap.get("is_vertical")).equalsIgnoreCase("true")) {
        chart = ChartFactory.createBarChart(
            config.title,
            config.categoryAxisLabel,
            config.valueAxisLabel,
            config.dataset,
            PlotOrientation.VERTICAL,
            isLegend, true,
            false);
      }
      else {
         chart = ChartFactory.createBarChart(
            config.title,
            config.categoryAxisLabel,
            config.valueAxisLabel,
            config.dataset,
            PlotOrientation.HORIZONTAL,
            isLegend, true,
            false);
      }
      CategoryPlot plot = (CategoryPlot) chart.getPlot();

    //display category labels rotated
    CategoryAxis axis = plot.getDomainAxis();
    // The domain axis is made visible because its tick-label colour, font and visibility are set
    // from the options at the end of this branch.
    axis.setVisible(true);
    axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
    axis.setCategoryLabelPositions(
        CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));

      // Colours are stored as hexadecimal RGB text: "FF0000" parses to 16711680 and gives red,
      // while a value with a "#" prefix throws NumberFormatException. bgcolor fills the whole
      // image, and imgcolor fills only the plotting area.
      chart.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                      chartMap.get("bgcolor"),16)));
      plot.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                     chartMap.get("imgcolor"),16)));
      TextTitle tile = chart.getTitle();
      // The title uses the title_font name in bold, with its size converted by
      // TextUtils.parseIntSafe rather than Integer.parseInt.
      tile.setFont(new Font( (String)chartMap.get("title_font"),Font.BOLD,TextUtils.parseIntSafe((String)
           chartMap.get("title_font_size"))));
      tile.setPaint(new Color(Integer.parseInt( (String)
                                         chartMap.get("title_font_color"),16)));

      // This fresh renderer replaces the plot's renderer only when both the legend flag and
      // is_show_data are true; otherwise the factory's renderer keeps drawing the bars.
      final BarRenderer renderer = new BarRenderer();
      if(isLegend){
        renderer.setBaseItemLabelPaint(new Color(Integer.parseInt( (String)
                chartMap.get("data_font_color"),16)));
        // In this branch is_show_data, the data label colour and the series colours are read only
        // when the legend is on.
        if( ((String)chartMap.get("is_show_data")).equalsIgnoreCase("true")){
             renderer.setIncludeBaseInRange(true);
            //显示基本标签
            renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
            renderer.setBaseItemLabelsVisible(true);
            renderer.setBaseItemLabelFont(new Font( (String)chartMap.get("data_font"),Font.PLAIN,TextUtils.parseIntSafe(((String)chartMap.get("data_font_size")))));

            plot.setRenderer(renderer);
          }
         // getLegend(0) returns the legend the factory built because isLegend was its legend
         // switch, which is why this lookup stays inside the isLegend check.
         LegendTitle legend = chart.getLegend(0);
         legend.setItemFont(new Font((String)chartMap.get("series_font"),
                                     Font.PLAIN,
                                     TextUtils.parseIntSafe((String)chartMap.get("series_font_size"))));
         // legend_colors is a comma-separated list of hex colours assigned to series 0, 1, 2 and
         // so on in order; "FF0000,00FF00" makes series 0 red and series 1 green.
         String[] paintStrings = TextUtils.splitTrimmed((String) chartMap.get("legend_colors"), ",");
         for (int i = 0; i < paintStrings.length; i++) {
           renderer.setSeriesPaint(i, new Color(Integer.parseInt(paintStrings[i], 16)));
         }
      }
           // Category tick labels take their colour and font from the subject_* options, and
           // is_show_subject_title switches them on or off.
           axis.setTickLabelPaint(new Color(Integer.parseInt( (String) chartMap.get("subject_font_color"),16)));
           axis.setTickLabelFont(new Font( (String)chartMap.get("subject_font"),Font.PLAIN,
                                 TextUtils.parseIntSafe((String)chartMap.get("subject_font_size"))));
           if(((String)chartMap.get("is_show_subject_title")).equalsIgnoreCase("true"))
               axis.setTickLabelsVisible(true);
           else
               axis.setTickLabelsVisible(false);
   }
   else  if(type.equalsIgnoreCase("13")) {//默认折线
     // Type 13 is the configurable line chart: the legend follows is_show_legend, but unlike type
     // 12 the data-label, colour and tick-label options apply whether or not the legend is shown.
     chart = ChartFactory.createLineChart(
       config.title,
       config.categoryAxisLabel,
       config.valueAxisLabel,
       config.dataset,
       PlotOrientation.VERTICAL,
       isLegend, true, false);

       final CategoryPlot plot = chart.getCategoryPlot();
        // customise the domain axis...
       final CategoryAxis axis = plot.getDomainAxis();
       axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
       axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));

       // Same hollow-marker line styling as type 10; the cast holds for the same reason.
       final LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
       renderer.setLinesVisible(true);
       renderer.setShapesVisible(true);
       renderer.setDrawOutlines(true);
       renderer.setUseFillPaint(true);
       renderer.setDrawOutlines(true);
       renderer.setFillPaint(Color.white);
       chart.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                    chartMap.get("bgcolor"),16)));
       plot.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                   chartMap.get("imgcolor"),16)));
       TextTitle tile = chart.getTitle();
       tile.setFont(new Font( (String)chartMap.get("title_font"),Font.BOLD,TextUtils.parseIntSafe((String)
            chartMap.get("title_font_size"))));
       tile.setPaint(new Color(Integer.parseInt( (String)
                                      chartMap.get("title_font_color"),16)));
            renderer.setBaseItemLabelPaint(new Color(Integer.parseInt( (String)
                                                             chartMap.get("data_font_color"),16)));

            if( ((String)chartMap.get("is_show_data")).equalsIgnoreCase("true")){
              //显示基本标签
              renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
              renderer.setBaseItemLabelsVisible(true);
              renderer.setBaseItemLabelFont(new Font( (String)chartMap.get("data_font"),Font.PLAIN,TextUtils.parseIntSafe((String)chartMap.get("data_font_size"))));

              plot.setRenderer(renderer);
            }
            if(isLegend){
             // A legend exists only when isLegend was passed to createLineChart, so its font is
             // set only in that case.
             LegendTitle legend = chart.getLegend(0);
             legend.setItemFont(new Font((String)chartMap.get("series_font"),
                                         Font.PLAIN,
                                         TextUtils.parseIntSafe((String)chartMap.get("series_font_size"))));
            }
            // Series colours go to the line renderer that is drawing, so they show regardless of
            // the legend flag.
            String[] paintStrings = TextUtils.splitTrimmed((String) chartMap.get("legend_colors"), ",");
            for (int i = 0; i < paintStrings.length; i++) {
              renderer.setSeriesPaint(i, new Color(Integer.parseInt(paintStrings[i], 16)));
       }
      axis.setTickLabelPaint(new Color(Integer.parseInt( (String) chartMap.get("subject_font_color"),16)));
      axis.setTickLabelFont(new Font( (String)chartMap.get("subject_font"),Font.PLAIN,
                                  TextUtils.parseIntSafe((String)chartMap.get("subject_font_size"))));
      if(((String)chartMap.get("is_show_subject_title")).equalsIgnoreCase("true"))
          axis.setTickLabelsVisible(true);
      else
          axis.setTickLabelsVisible(false);
   }
   else if(type.equalsIgnoreCase("14"))  {//分层旋转图
      // Type 14: horizontal stacked 3D bars styled from the options; the white background is
      // overridden by bgcolor a few lines below.
      chart = ChartFactory.createStackedBarChart3D(
      config.title,
      config.categoryAxisLabel,
      config.valueAxisLabel,
      config.dataset,
      PlotOrientation.HORIZONTAL,
       isLegend, true,
       false);
     chart.setBackgroundPaint(Color.white);

    // The category labels are tilted as in type 11, here on the horizontal layout.
    final CategoryPlot plot = chart.getCategoryPlot();
    //display category labels rotated
    final CategoryAxis axis = plot.getDomainAxis();
    axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
    axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));

    chart.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                chartMap.get("bgcolor"),16)));
     plot.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                chartMap.get("imgcolor"),16)));
     TextTitle tile = chart.getTitle();
    tile.setFont(new Font( (String)chartMap.get("title_font"),Font.BOLD,TextUtils.parseIntSafe((String)
         chartMap.get("title_font_size"))));
    tile.setPaint(new Color(Integer.parseInt( (String)
                                   chartMap.get("title_font_color"),16)));
     // The stacked 3D factory installs a StackedBarRenderer3D, so the cast holds and the option
     // styling reaches the renderer that actually draws the bars.
     StackedBarRenderer3D renderer =(StackedBarRenderer3D) plot.getRenderer();
    renderer.setBaseItemLabelPaint(new Color(Integer.parseInt( (String)
            chartMap.get("data_font_color"),16)));

     // Value labels in the data_* font appear on the stacked segments only when is_show_data is
     // "true".
     if( ((String)chartMap.get("is_show_data")).equalsIgnoreCase("true")){
       renderer.setIncludeBaseInRange(true);
      //显示基本标签
      renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
      renderer.setBaseItemLabelsVisible(true);
      renderer.setBaseItemLabelFont(new Font( (String)chartMap.get("data_font"),Font.PLAIN,TextUtils.parseIntSafe((String)chartMap.get("data_font_size"))));

      plot.setRenderer(renderer);
    }
      // With the legend off, getLegend(0) finds no LegendTitle and returns null, so the result is
      // used only inside the isLegend check.
      final LegendTitle legend = chart.getLegend(0);
       if (isLegend) {
        legend.setItemFont(new Font( (String)chartMap.get("series_font"),Font.PLAIN,
                                    TextUtils.parseIntSafe((String)chartMap.get("series_font_size"))));
      }
      // Series colours from legend_colors apply in list order whether or not the legend is shown.
      String[] paintStrings = TextUtils.splitTrimmed((String) chartMap.get("legend_colors"), ",");
      for (int i = 0; i < paintStrings.length; i++) {
       renderer.setSeriesPaint(i, new Color(Integer.parseInt(paintStrings[i], 16)));
     }
   }
  else if(type.equalsIgnoreCase("15"))  {//玉环图
    // Type 15 builds the chart by hand around a ScaleLabelSpiderPlot fed with the config dataset,
    // using a start angle of 54 and standard category tooltips.
    final ScaleLabelSpiderPlot plot = new ScaleLabelSpiderPlot(
                    config.dataset);
                plot.setStartAngle(54);
                plot.setToolTipGenerator(
                        new StandardCategoryToolTipGenerator());
                // The chart is created without its own legend (last argument false). A LegendTitle
                // for the plot is then added at the bottom instead, so this chart always shows a
                // legend whatever is_show_legend says.
                JFreeChart jfreechart = new JFreeChart(config.title,
                    TextTitle.DEFAULT_FONT, plot, false);
                LegendTitle legendtitle = new LegendTitle(plot);
                legendtitle.setPosition(RectangleEdge.BOTTOM);
                jfreechart.addSubtitle(legendtitle);
                jfreechart.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                              chartMap.get("bgcolor"), 16)));
                plot.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                  chartMap.get("imgcolor"), 16)));
                TextTitle tile = jfreechart.getTitle();
                tile.setFont(new Font( (String) chartMap.get("title_font"),
                                      Font.BOLD,
                                      TextUtils.parseIntSafe( (String)
                                                    chartMap.get("title_font_size"))));
                tile.setPaint(new Color(Integer.parseInt( (String)
                    chartMap.get("title_font_color"), 16)));

                final BarRenderer renderer = new BarRenderer();
                if (isLegend) {
                  renderer.setBaseItemLabelPaint(new Color(Integer.parseInt( (
                      String)
                      chartMap.get("data_font_color"), 16)));

                  if ( ( (String) chartMap.get("is_show_data")).
                      equalsIgnoreCase("true")) {
                    renderer.setIncludeBaseInRange(true);
                    //显示基本标签
                    renderer.setBaseItemLabelGenerator(new
                        StandardCategoryItemLabelGenerator());
                    renderer.setBaseItemLabelsVisible(true);
                    renderer.setBaseItemLabelFont(new Font( (String)
                        chartMap.get("data_font"), Font.PLAIN,
                        TextUtils.parseIntSafe( ( (String)
                                        chartMap.get("data_font_size")))));


                  }
                  // The legend added above is the first LegendTitle among the subtitles, so index
                  // 0 returns it and series_font sets its item font.
                  LegendTitle legend = jfreechart.getLegend(0);
                  legend.setItemFont(new Font( (String)
                                               chartMap.get("series_font"),
                                      Font.PLAIN,
                                      TextUtils.parseIntSafe( (String)
                      chartMap.get("series_font_size"))));
                  String[] paintStrings = TextUtils.splitTrimmed( (String) chartMap.
                      get("legend_colors"), ",");
                  for (int i = 0; i < paintStrings.length; i++) {
                    renderer.setSeriesPaint(i,
                        new Color(Integer.parseInt(paintStrings[i], 16)));
                  }
                }
    // The hand-built chart becomes the result that is written out at the end.
    chart=jfreechart;
  }
//双数轴的柱形与折线混合图表，次数轴用折线表示
  else if(type.equalsIgnoreCase("16"))  {
    // Type 16 uses two value axes: the dataset's first row becomes a line on a secondary axis, and
    // the remaining rows stay as 3D bars on the primary axis. Any exception while building it
    // sends control to the catch below.
    try{
      // dateset refers to the same object as config.dataset held in the session, so rows and
      // columns removed here are also gone from the stored dataset.
      DefaultCategoryDataset dateset =config.dataset;
      DefaultCategoryDataset datesets = new DefaultCategoryDataset();
      List columnKeys=dateset.getColumnKeys();
      for(int i=0;i<columnKeys.size();i++){
        // Each pass copies the first row's value for column i into datesets under the same row and
        // column keys, then deletes that value and that column from the original.
        datesets.addValue(dateset.getValue(dateset.getRowKey(0),dateset.getColumnKey(i)),
                          dateset.getRowKey(0),dateset.getColumnKey(i));
        dateset.removeValue(dateset.getRowKey(0),dateset.getColumnKey(i));
        dateset.removeColumn(dateset.getColumnKey(i));
      }
      // Removing the first row leaves only the other rows for the bar series.
      dateset.removeRow(dateset.getRowKey(0));

      // The bars are drawn from the reduced dataset against the primary axis, which carries the
      // config's value label.
      chart=ChartFactory.createBarChart3D(config.title,
      config.categoryAxisLabel,
      config.valueAxisLabel,
      dateset,
      PlotOrientation.VERTICAL,
      isLegend, true, false);
       CategoryPlot plot = (CategoryPlot)chart.getPlot();
//      将预设置好的数据集添加到绘图区当中
       plot.setDataset(1,datesets);
//      将刚设置的数据和次坐标轴做一个关联
       plot.mapDatasetToRangeAxis(1, 1);
//      创建主坐标斜45度显示
       CategoryAxis domainAxis = plot.getDomainAxis();
       // Category labels slant 45 degrees downward here, unlike the upward tilt used by the other
       // types.
       domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
//      创建次数值坐标轴
       plot.setRangeAxis(1,new NumberAxis(datesets.getRowKeys().get(0).toString()));
//    创建离散点和折线显示的渲染器，以便和主数值轴进行区分
      LineAndShapeRenderer renderer2=new LineAndShapeRenderer();
//      为折线添加文字标签和工具栏提示
      renderer2.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
      // Value labels appear on the line's points when is_show_data is "true"; if that option is
      // missing the call throws and control moves to the catch.
      if( ((String)chartMap.get("is_show_data")).equalsIgnoreCase("true")){
      //显示基本标签
      renderer2.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
      renderer2.setBaseItemLabelsVisible(true);
       }
         // The line renderer draws dataset 1; FORWARD order draws dataset 0 first and dataset 1
         // after it, so the line is painted over the bars.
         plot.setRenderer(1,renderer2);
   // 设置平面范围坐标轴的渲染位置为 DatasetRenderingOrder.FORWARD
   plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
   // 将主渲染器的图例显示在最左边
   LegendTitle legendTitle = new LegendTitle(plot.getRenderer(0));
   // One legend is built per renderer: the bar legend goes on the left and the line legend on the
   // right, each with a 2-unit margin.
   legendTitle.setMargin(new RectangleInsets(2, 2, 2, 2));
   // 将次渲染器的图例显示在最右边
   LegendTitle legendTitle2 = new LegendTitle(plot.getRenderer(1));
   legendTitle2.setMargin(new RectangleInsets(2, 2, 2, 2));
   // 创建BlockContainer块对象，以便让两个LegendTitle在同一区域进行显示
   BlockContainer blockContainer = new BlockContainer(new BorderArrangement());
   // 主数值轴的图例显示在块对象布局的最左边
   blockContainer.add(legendTitle, RectangleEdge.LEFT);
   // 次数值轴的图例显示在块对象布局的最右边
   blockContainer.add(legendTitle2, RectangleEdge.RIGHT);
   // The 2000-wide empty block fills the centre of the border layout and pushes the two legends
   // out to opposite edges; the combined title sits below the chart.
   blockContainer.add(new EmptyBlock(2000, 0));
   // 创建CompositeTitle对象用来添加到主JFreeChart对象
   CompositeTitle legends = new CompositeTitle(blockContainer);
   legends.setPosition( RectangleEdge.BOTTOM);
   // 将复合标签添加到主JFreeChart对象当中
   chart.addSubtitle(legends);

 // Background, plot colour and title styling read the same hex options as types 12 to 15.
 chart.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                              chartMap.get("bgcolor"), 16)));

  //设置绘图区的背景色
  plot.setBackgroundPaint(new Color(Integer.parseInt( (String)
                                                chartMap.get("imgcolor"), 16)));
   TextTitle tile = chart.getTitle();
  tile.setFont(new Font( (String) chartMap.get("title_font"),
                        Font.BOLD,
                        TextUtils.parseIntSafe( (String)
                                      chartMap.get("title_font_size"))));
  tile.setPaint(new Color(Integer.parseInt( (String)
      chartMap.get("title_font_color"), 16)));
  BarRenderer3D renderer = new BarRenderer3D();
      // 图例设置
      LegendTitle legend = new LegendTitle(plot.getRenderer(0));
      legend.setItemFont(new Font( (String)chartMap.get("series_font"),Font.PLAIN,
                                  TextUtils.parseIntSafe((String)chartMap.get("series_font_size"))));

      String[] paintStrings = TextUtils.splitTrimmed( (String) chartMap.
    	  get("legend_colors"), ",");
for (int i = 0; i < paintStrings.length; i++) {
	renderer.setSeriesPaint(i,
	                        new Color(Integer.parseInt(paintStrings[i], 16)));
}
   }catch(Exception e){
     // Fallback: a vertical 3D bar chart over config.dataset as it stood when the exception was
     // thrown, with the same axis mapping, line renderer and side-by-side legends but no dataset
     // placed at index 1.
     chart=ChartFactory.createBarChart3D(config.title,
      config.categoryAxisLabel,
      config.valueAxisLabel,
      config.dataset,
      PlotOrientation.VERTICAL,
      isLegend, true, false);
       CategoryPlot plot = (CategoryPlot)chart.getPlot();
       plot.mapDatasetToRangeAxis(1, 1);
       CategoryAxis domainAxis = plot.getDomainAxis();
       domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
//    创建离散点和折线显示的渲染器，以便和主数值轴进行区分
    LineAndShapeRenderer renderer2=new LineAndShapeRenderer();
    //为折线添加文字标签和工具栏提示
    renderer2.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
    // A missing is_show_data option throws here as well, and nothing inside this method catches
    // it.
    if( ((String)chartMap.get("is_show_data")).equalsIgnoreCase("true")){
      //显示基本标签
      renderer2.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
      renderer2.setBaseItemLabelsVisible(true);
    }
   plot.setRenderer(1,renderer2);
   // 设置平面范围坐标轴的渲染位置为 DatasetRenderingOrder.FORWARD
   plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
   // 将主渲染器的图例显示在最左边
   LegendTitle legendTitle = new LegendTitle(plot.getRenderer(0));
   legendTitle.setMargin(new RectangleInsets(2, 2, 2, 2));
   // 将次渲染器的图例显示在最右边
   LegendTitle legendTitle2 = new LegendTitle(plot.getRenderer(1));
   legendTitle2.setMargin(new RectangleInsets(2, 2, 2, 2));
   // 创建BlockContainer块对象，以便让两个LegendTitle在同一区域进行显示
   BlockContainer blockContainer = new BlockContainer(new BorderArrangement());
   // 主数值轴的图例显示在块对象布局的最左边
   blockContainer.add(legendTitle, RectangleEdge.LEFT);
   // 次数值轴的图例显示在块对象布局的最右边
   blockContainer.add(legendTitle2, RectangleEdge.RIGHT);
   blockContainer.add(new EmptyBlock(2000, 0));
   // 创建CompositeTitle对象用来添加到主JFreeChart对象
   CompositeTitle legends = new CompositeTitle(blockContainer);
   legends.setPosition( RectangleEdge.BOTTOM);
   // 将复合标签添加到主JFreeChart对象当中
   chart.addSubtitle(legends);
    }
  }
// The content type is set before any bytes are written, so the response is served as PNG.
response.setContentType("image/png");
// Width and height options set the size only when both are non-blank. Width "800" with no height
// gives the default 700 by 500, and type 1, which loads no options, is always 700 by 500.
if(TextUtils.isBlank((String)chartMap.get("width"))||TextUtils.isBlank((String)chartMap.get("height")))
ChartUtilities.writeChartAsPNG(out,chart,700,500);
else
ChartUtilities.writeChartAsPNG(out,chart,TextUtils.parseIntSafe((String)chartMap.get("width")),TextUtils.parseIntSafe((String)chartMap.get("height")));

} finally {
//关闭流
out.close();
}
}
}
