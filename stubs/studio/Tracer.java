// Stand-in for the studio server (a sign-in service plus storage and an mp4 renderer),
// used for local runs and tests. This file: glyph outlines of text and outlines traced from images.
package studio;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;

final class Tracer {

    private Tracer() {
    }

    /** PathPoint objects of the text's outline from the text's top-left; type is PathIterator's SEG_ constant. */
    static JsonArray text(String text, int size) {
        Font font = new Font("SansSerif", Font.PLAIN, size);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Shape outline = font.createGlyphVector(frc, text).getOutline(0, font.getLineMetrics(text, frc).getAscent());
        JsonArrayBuilder out = Json.createArrayBuilder();
        double[] c = new double[6];
        for (PathIterator it = outline.getPathIterator(null); !it.isDone(); it.next()) {
            Arrays.fill(c, 0);
            int type = it.currentSegment(c);
            out.add(Json.createObjectBuilder().add("type", type)
                    .add("x", c[0]).add("y", c[1])
                    .add("x2", c[2]).add("y2", c[3])
                    .add("x3", c[4]).add("y3", c[5]));
        }
        return out.build();
    }

    /** Boundary pixels of the foreground, row by row; type 0 starts each run, 1 continues it. */
    static JsonArray boundary(BufferedImage img) {
        boolean[][] fg = foreground(img);
        JsonArrayBuilder out = Json.createArrayBuilder();
        for (int y = 0; y < fg.length; y++) {
            boolean previous = false;
            for (int x = 0; x < fg[y].length; x++) {
                boolean edge = fg[y][x] && !(at(fg, x - 1, y) && at(fg, x + 1, y) && at(fg, x, y - 1) && at(fg, x, y + 1));
                if (edge) {
                    out.add(point(previous ? 1 : 0, x, y));
                }
                previous = edge;
            }
        }
        return out.build();
    }

    /** The outer outline: leftmost pixels downwards, rightmost pixels back up, then close (type 4). */
    static JsonArray outside(BufferedImage img) {
        boolean[][] fg = foreground(img);
        List<int[]> left = new ArrayList<>();
        List<int[]> right = new ArrayList<>();
        for (int y = 0; y < fg.length; y++) {
            int first = -1;
            int last = -1;
            for (int x = 0; x < fg[y].length; x++) {
                if (fg[y][x]) {
                    first = first < 0 ? x : first;
                    last = x;
                }
            }
            if (first >= 0) {
                left.add(new int[] {first, y});
                right.add(0, new int[] {last, y});
            }
        }
        JsonArrayBuilder out = Json.createArrayBuilder();
        if (left.isEmpty()) {
            return out.build();
        }
        left.addAll(right);
        for (int i = 0; i < left.size(); i++) {
            out.add(point(i == 0 ? 0 : 1, left.get(i)[0], left.get(i)[1]));
        }
        out.add(point(4, left.get(0)[0], left.get(0)[1]));
        return out.build();
    }

    /** Foreground: neither transparent nor the colour of the top-left pixel. */
    private static boolean[][] foreground(BufferedImage img) {
        int background = img.getRGB(0, 0);
        boolean[][] fg = new boolean[img.getHeight()][img.getWidth()];
        for (int y = 0; y < fg.length; y++) {
            for (int x = 0; x < fg[y].length; x++) {
                int p = img.getRGB(x, y);
                fg[y][x] = p != background && (p >>> 24) != 0;
            }
        }
        return fg;
    }

    private static boolean at(boolean[][] fg, int x, int y) {
        return y >= 0 && y < fg.length && x >= 0 && x < fg[y].length && fg[y][x];
    }

    private static javax.json.JsonObjectBuilder point(int type, int x, int y) {
        return Json.createObjectBuilder().add("type", type).add("x", (double) x).add("y", (double) y);
    }
}
