/*
 * Extends JFreeChart's SpiderWebPlot so that, after the normal label is drawn for an axis,
 * ringCount evenly spaced tick marks are drawn across that axis. On the axis at the plot's start
 * angle only, the ticks are labelled with each ring's value as a fraction of getMaxValue().
 * Positions come from scaling the axis end point toward the plot centre and rotating with AWT
 * affine transforms on the plot's Graphics2D.
 */
package com.lf.lfbase.common;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.data.category.CategoryDataset;

final public class ScaleLabelSpiderPlot extends SpiderWebPlot {

    /**
     * the number of the ring.
     */
    private int ringCount = 5;

    /**
     * the number format for ring label.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * the label gap.
     */
    private int labelGap = 10;

    /**
     * constructor.
     * @param pDataset : the data set.
     */
    ScaleLabelSpiderPlot(CategoryDataset pDataset) {
        super(pDataset);
    }

    /**
     * draw the label of spider web plot.
     * @param pG2d : graphics 2d.
     * @param pPlotArea : plot area.
     * @param pValue : value.
     * @param pSeries : category index.
     * @param pStartAngle : start angle.
     * @param pExtent : extent.
     */
    @Override
    protected final void drawLabel(Graphics2D pG2d, Rectangle2D pPlotArea, double pValue, int pSeries,
            double pStartAngle, double pExtent) {
        // The standard category label is drawn first; the ticks and scale labels are added on top
        // of it.
        super.drawLabel(pG2d, pPlotArea, pValue, pSeries, pStartAngle, pExtent);

        FontRenderContext tFrc = pG2d.getFontRenderContext();
        double[] tScaled = new double[2];
        double[] tRotated = new double[2];
        // A zero-extent arc at the start angle over the plot area puts its end point where this
        // axis meets the plot edge; the offsets below measure that point from the centre.
        Arc2D tArc = new Arc2D.Double(pPlotArea, pStartAngle, 0.0D, Arc2D.OPEN);
        for (int t = 1; t <= ringCount; t++) {
            Point2D tEndPoint = tArc.getEndPoint();
            double tBaseX = pPlotArea.getCenterX();
            double tBaseY = pPlotArea.getCenterY();
            double tOffsetX = tEndPoint.getX() - tBaseX;
            double tOffsetY = tEndPoint.getY() - tBaseY;

            // With 5 rings the ratios are 0.2, 0.4 … 1.0 of the radius. The ratio plus 0.015 gives
            // a point slightly further out on the axis, e.g. 0.215 for ring 1.
            double tRatio = (double) t / ringCount;
            AffineTransform tScaleTrans = AffineTransform.getScaleInstance(tRatio, tRatio);
            AffineTransform tLargeScaleTrans = AffineTransform.getScaleInstance(tRatio + 0.015, tRatio + 0.015);
            tLargeScaleTrans.transform(new double[]{tOffsetX, tOffsetY}, 0, tScaled, 0, 1);
            double tLargeX = tScaled[0] + tBaseX;
            double tLargeY = tScaled[1] + tBaseY;
            tScaleTrans.transform(new double[]{tOffsetX, tOffsetY}, 0, tScaled, 0, 1);
            double tX = tScaled[0] + tBaseX;
            double tY = tScaled[1] + tBaseY;

            // Rotating the outer point by +90° and -90° around the ring point gives two points
            // perpendicular to the axis, each 0.015 of the radius away; the line between them is
            // the tick.
            AffineTransform tRotTrans = AffineTransform.getRotateInstance(Math.toRadians(90), tX, tY);
            tRotTrans.transform(new double[]{tLargeX, tLargeY}, 0, tRotated, 0, 1);
            // one end of the tick mark: the outer point rotated by 90 degrees around the ring point
            double tX1 = tRotated[0];
            double tY1 = tRotated[1];
            AffineTransform tRotTrans2 = AffineTransform.getRotateInstance(Math.toRadians(-90), tX, tY);
            tRotTrans2.transform(new double[]{tLargeX, tLargeY}, 0, tRotated, 0, 1);
            // other end of the tick mark: the outer point rotated by -90 degrees
            Composite originalComposite = pG2d.getComposite();
            // Ticks and labels are drawn fully opaque whatever composite the plot had set; that
            // composite is restored at the end of each ring's pass.
            pG2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1F));
            pG2d.draw(new Line2D.Double(tRotated[0], tRotated[1], tX1, tY1));
            // Only the first axis gets numbers, so each ring value appears once.
            if (pStartAngle == this.getStartAngle()) {
                // Example: a max value of 100 and t = 3 gives 60, formatted by the default-locale
                // NumberFormat.
                String tLabel = numberFormat.format((double) t / ringCount * getMaxValue());
                Rectangle2D tLabelBounds = getLabelFont().getStringBounds(tLabel, tFrc);
                LineMetrics tLm = getLabelFont().getLineMetrics(tLabel, tFrc);
                double tLabelHeight = tLm.getAscent();
                double yL = tY;

                // Labels are nudged away from the axis. Within 15 px of the vertical centre line
                // they move right by labelGap and are centred on half the ascent; within 15 px of
                // the horizontal centre line they drop by labelGap; otherwise the shift depends on
                // the quadrant.
                if (Math.abs(tX - pPlotArea.getCenterX()) < 15) {
                    tX += labelGap;
                    yL = tY + tLabelHeight / 2;
                } else if (Math.abs(tY - pPlotArea.getCenterY()) < 15) {
                    yL = tY + labelGap;
                } else if (tX >= pPlotArea.getCenterX()) {
                    if (tY < pPlotArea.getCenterY()) {
                        tX += labelGap;
                        yL = tY + labelGap;
                    } else {
                        tX -= labelGap;
                        yL = tY + labelGap;
                    }
                } else {
                    if (tY > pPlotArea.getCenterY()) {
                        tX -= labelGap;
                        yL = tY - labelGap;
                    } else {
                        tX += labelGap;
                        yL = tY - labelGap;
                    }
                }

                pG2d.setPaint(getLabelPaint());
                pG2d.setFont(getLabelFont());
                pG2d.drawString(tLabel, (float) tX, (float) yL);
            }
            pG2d.setComposite(originalComposite);
        }
    }

}
