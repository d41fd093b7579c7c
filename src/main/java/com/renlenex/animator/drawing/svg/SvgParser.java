/*
 * Turns one SVG document into a list of Android paths in viewBox space. readSize must run before
 * parseShapes, as SvgLoader does, because it seeds the offset with the negated viewBox origin.
 * parseShapes walks the element tree, adding each translate on the way down and undoing it on the
 * way back. readShape builds one path per supported element, and readPathData reads the d
 * attribute.
 */
package com.renlenex.animator.drawing.svg;

import android.graphics.Path;
import android.graphics.RectF;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the outlines of a plain SVG document: rect (with rx/ry), circle, ellipse, line, polyline,
 * polygon and path (M, L, H, V, C, S, Q, T, A as a line, Z), inside nested g elements with
 * translate transforms. Styles are not read; the loader paints the outlines in one color.
 */
public final class SvgParser {

    /**
     * Matches one number with optional sign, fraction and exponent, so units, commas and spaces
     * act as separators. "10px,-5.5e1" gives 10 and -55, and "1.5.5" gives 1.5 and 0.5.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?");
    /**
     * A token is either a single command letter or one number as in NUMBER. "1e5" is still read
     * whole, because the match starts at the digit.
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?");
    private static final Pattern TRANSLATE = Pattern.compile("translate\\(([^)]*)\\)");

    /**
     * The outline being read.
     */
    public Path current;
    /**
     * True while reading inside a g element; depth counts the nesting.
     */
    public boolean inside;
    public int depth;
    /**
     * Offset of the element being read, from the viewBox origin and the enclosing translates.
     */
    public float translateX;
    public float translateY;
    /**
     * Both stay 0 when neither a four-number viewBox nor both width and height give a size.
     */
    public int width;
    public int height;

    /**
     * One path per supported shape element, in document order, already offset into viewBox space.
     */
    public final List<Path> paths = new ArrayList<>();

    /**
     * Size from the viewBox, else from the width and height attributes. A viewBox origin other
     * than 0,0 moves the outlines to 0,0.
     */
    public final void readSize(Element svg) {
        String viewBox = svg.getAttribute("viewBox");
        if (viewBox.length() > 0) {
            float[] box = numbers(viewBox);
            if (box.length == 4) {
                // Subtracting the origin shifts every outline. With viewBox "10 20 100 50", each
                // shape moves by -10,-20 and the size becomes 100 by 50.
                translateX -= box[0];
                translateY -= box[1];
                width = Math.round(box[2]);
                height = Math.round(box[3]);
                return;
            }
        }
        // A missing attribute reads as an empty string and gives no numbers; "200px" reads as 200.
        float[] w = numbers(svg.getAttribute("width"));
        float[] h = numbers(svg.getAttribute("height"));
        if (w.length > 0 && h.length > 0) {
            width = Math.round(w[0]);
            height = Math.round(h[0]);
        }
    }

    public final void parseShapes(Element parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            // Without namespace awareness the DOM gives no local name, so the tag name is used
            // instead.
            String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
            // The offset is saved before this element's translate is added and restored after it.
            // A translate therefore reaches the element and its descendants but never its
            // siblings.
            float savedX = translateX;
            float savedY = translateY;
            float[] translate = translation(element.getAttribute("transform"));
            translateX += translate[0];
            translateY += translate[1];
            if (name.equals("g")) {
                depth++;
                inside = true;
                // Only g elements are descended into; the children of any other element are never
                // visited.
                parseShapes(element);
                depth--;
                inside = depth > 0;
            } else {
                // Shapes are read in their own coordinates and then moved by the summed offset. A
                // viewBox origin of 10,20 plus an enclosing translate(5,5) moves a rect at 0,0 to
                // -5,-15.
                current = readShape(name, element);
                if (current != null) {
                    current.offset(translateX, translateY);
                    paths.add(current);
                    current = null;
                }
            }
            translateX = savedX;
            translateY = savedY;
        }
    }

    private Path readShape(String name, Element element) {
        Path path = new Path();
        switch (name) {
            case "rect": {
                float x = number(element, "x");
                float y = number(element, "y");
                RectF rect = new RectF(x, y, x + number(element, "width"), y + number(element, "height"));
                float rx = number(element, "rx");
                float ry = number(element, "ry");
                // A radius given on one axis only is used for both, so rx="4" alone gives 4 by 4
                // corners. With neither radius, a plain rectangle is added.
                if (rx == 0) {
                    rx = ry;
                }
                if (ry == 0) {
                    ry = rx;
                }
                if (rx > 0) {
                    path.addRoundRect(rect, rx, ry, Path.Direction.CW);
                } else {
                    path.addRect(rect, Path.Direction.CW);
                }
                return path;
            }
            case "circle": {
                path.addCircle(number(element, "cx"), number(element, "cy"), number(element, "r"), Path.Direction.CW);
                return path;
            }
            case "ellipse": {
                float cx = number(element, "cx");
                float cy = number(element, "cy");
                float rx = number(element, "rx");
                float ry = number(element, "ry");
                path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                return path;
            }
            case "line": {
                path.moveTo(number(element, "x1"), number(element, "y1"));
                path.lineTo(number(element, "x2"), number(element, "y2"));
                return path;
            }
            case "polyline":
            case "polygon": {
                // Numbers pair up as x,y. An odd trailing number is dropped, and fewer than two
                // numbers skip the element.
                float[] points = numbers(element.getAttribute("points"));
                if (points.length < 2) {
                    return null;
                }
                path.moveTo(points[0], points[1]);
                for (int i = 2; i + 1 < points.length; i += 2) {
                    path.lineTo(points[i], points[i + 1]);
                }
                if (name.equals("polygon")) {
                    path.close();
                }
                return path;
            }
            case "path": {
                readPathData(element.getAttribute("d"), path);
                return path;
            }
            default:
                return null;
        }
    }

    /**
     * Reads SVG path data into path. Arcs are drawn as lines to their end points.
     */
    private static void readPathData(String data, Path path) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(data);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        // Starting with M makes any numbers before the first letter act as a move.
        char command = 'M';
        float x = 0;
        float y = 0;
        float startX = 0;
        float startY = 0;
        // Reflected control point for S and T, and the command that set it.
        float controlX = 0;
        float controlY = 0;
        char lastCommand = ' ';
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            // A letter switches the command. Numbers without a letter repeat the previous command,
            // so "L 1 2 3 4" draws two lines.
            if (Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                // Z takes no numbers: it closes the subpath and returns the current point to the
                // last move.
                if (command == 'Z' || command == 'z') {
                    path.close();
                    x = startX;
                    y = startY;
                    lastCommand = command;
                    continue;
                }
            }
            boolean relative = Character.isLowerCase(command);
            // Lowercase commands are relative to the current point, so ox and oy are added to
            // every coordinate.
            float ox = relative ? x : 0;
            float oy = relative ? y : 0;
            // The count of numbers each command consumes. An arc's seven are radii, rotation, two
            // flags and the end point.
            int count;
            switch (Character.toUpperCase(command)) {
                case 'M':
                case 'L':
                case 'T':
                    count = 2;
                    break;
                case 'H':
                case 'V':
                    count = 1;
                    break;
                case 'S':
                case 'Q':
                    count = 4;
                    break;
                case 'C':
                    count = 6;
                    break;
                case 'A':
                    count = 7;
                    break;
                // An unknown letter, or numbers that follow Z, end the reading. The segments drawn
                // so far stay in the path.
                default:
                    return;
            }
            // Too few tokens left, or a letter among the numbers, also end the reading at this
            // point.
            if (i + count > tokens.size()) {
                return;
            }
            float[] v = new float[count];
            for (int k = 0; k < count; k++) {
                String value = tokens.get(i + k);
                if (Character.isLetter(value.charAt(0))) {
                    return;
                }
                v[k] = Float.parseFloat(value);
            }
            i += count;
            // A smooth command reflects the stored control point only when the previous segment
            // was of its own kind. Otherwise the current point serves as the first control.
            boolean smoothCubic = lastCommand == 'C' || lastCommand == 'c' || lastCommand == 'S' || lastCommand == 's';
            boolean smoothQuad = lastCommand == 'Q' || lastCommand == 'q' || lastCommand == 'T' || lastCommand == 't';
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + v[0];
                    y = oy + v[1];
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    // Further pairs after a move are lines.
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + v[0];
                    y = oy + v[1];
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + v[0];
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + v[0];
                    path.lineTo(x, y);
                    break;
                case 'C':
                    path.cubicTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3], ox + v[4], oy + v[5]);
                    controlX = ox + v[2];
                    controlY = oy + v[3];
                    x = ox + v[4];
                    y = oy + v[5];
                    break;
                case 'S': {
                    // The control is reflected through the current point: a previous control of
                    // 8,6 and a current point of 10,10 give 12,14.
                    float c1x = smoothCubic ? 2 * x - controlX : x;
                    float c1y = smoothCubic ? 2 * y - controlY : y;
                    path.cubicTo(c1x, c1y, ox + v[0], oy + v[1], ox + v[2], oy + v[3]);
                    controlX = ox + v[0];
                    controlY = oy + v[1];
                    x = ox + v[2];
                    y = oy + v[3];
                    break;
                }
                case 'Q':
                    path.quadTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3]);
                    controlX = ox + v[0];
                    controlY = oy + v[1];
                    x = ox + v[2];
                    y = oy + v[3];
                    break;
                case 'T': {
                    float cx = smoothQuad ? 2 * x - controlX : x;
                    float cy = smoothQuad ? 2 * y - controlY : y;
                    path.quadTo(cx, cy, ox + v[0], oy + v[1]);
                    // The reflected point itself is stored, so a chain of T commands keeps
                    // reflecting the last control.
                    controlX = cx;
                    controlY = cy;
                    x = ox + v[0];
                    y = oy + v[1];
                    break;
                }
                default:
                    // Only arcs reach this branch. v[5] and v[6] are the arc's end point, joined
                    // by a straight line.
                    x = ox + v[5];
                    y = oy + v[6];
                    path.lineTo(x, y);
                    break;
            }
            // After M this records L or l, since command was changed above, which clears any
            // smooth reflection.
            lastCommand = command;
        }
    }

    /**
     * Returns the attribute's first number, or 0 when the attribute is missing or holds none;
     * "50%" reads as 50.
     */
    private static float number(Element element, String attribute) {
        float[] values = numbers(element.getAttribute(attribute));
        return values.length > 0 ? values[0] : 0;
    }

    private static float[] numbers(String text) {
        List<Float> values = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(text);
        while (matcher.find()) {
            values.add(Float.parseFloat(matcher.group()));
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Only the first translate is read, and transforms such as scale or rotate are not applied.
     * translate(5) gives 5,0, because a missing y stays 0.
     */
    private static float[] translation(String transform) {
        float[] result = new float[2];
        Matcher matcher = TRANSLATE.matcher(transform);
        if (matcher.find()) {
            float[] values = numbers(matcher.group(1));
            if (values.length > 0) {
                result[0] = values[0];
            }
            if (values.length > 1) {
                result[1] = values[1];
            }
        }
        return result;
    }
}
