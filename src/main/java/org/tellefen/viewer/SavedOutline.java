/*
 * Rebuilds a saved outline from the image metadata and paints it over the viewed region. The
 * constructor reads the outline64 property and splits its decoded text into semicolon-separated
 * x,y,length row runs. It checks each run against the canvas and joins them into one path of
 * one-pixel-high rectangles, counting runs and covered pixels along the way; paint later fills
 * that path in cyan.
 */
package org.tellefen.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Properties;

final class SavedOutline {
    final Path2D.Double shape = new Path2D.Double();
    final int runs;
    final long pixels;

    SavedOutline(Properties metadata, int width, int height) throws IOException {
        String value = metadata.getProperty("outline64", "");
        String[] parts = value.isEmpty() ? new String[0] : VirtualTiff.decode(value).split(";");
        if (parts.length > 250_000) {throw new IOException("The saved outline exceeds the display limit");}
        long area = 0;
        try {
            for (String part : parts) {
                // The -1 limit keeps trailing empty fields, so "3,4," still yields three items and
                // then fails parsing.
                String[] item = part.split(",", -1);
                if (item.length != 3) {throw new IOException("Invalid outline boundary row");}
                int x = Integer.parseInt(item[0]);
                int y = Integer.parseInt(item[1]);
                int length = Integer.parseInt(item[2]);
                // The long sum stops x plus length from wrapping; a run may end exactly at width,
                // so x 90 with length 10 fits a 100-wide canvas.
                if (x < 0 || y < 0 || length < 1 || (long) x + length > width || y >= height) {
                    throw new IOException("Outline boundary is outside the image canvas");
                }
                shape.append(new Rectangle2D.Double(x, y, length, 1), false);
                area += length;
            }
        } catch (NumberFormatException error) {
            throw new IOException("Invalid outline boundary coordinates", error);
        }
        runs = parts.length;
        pixels = area;
    }

    void paint(Graphics graphics, Rectangle region, double scale, int divisor) {
        if (runs == 0) {return;}
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            // Translation happens before scaling, so region is in units of image pixels divided by
            // divisor: with divisor 2 and scale 1, image x 200 lands at 100 minus region.x.
            g2.translate(-region.x * scale, -region.y * scale);
            g2.scale(scale / divisor, scale / divisor);
            g2.setColor(Color.CYAN);
            g2.fill(shape);
        } finally {
            g2.dispose();
        }
    }
}
