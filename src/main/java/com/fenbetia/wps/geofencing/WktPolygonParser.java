/*
 * Parses a WKT POLYGON or MULTIPOLYGON string into one S2Polygon by recursive descent over a
 * StreamTokenizer, which is the only state. Each next method consumes exactly the tokens of its
 * element, including its own brackets, so the methods must be called in grammar order. Any
 * unexpected token, EMPTY element, unclosed loop or loop with too few vertices raises IOException.
 * The loops of every polygon in a multipolygon are merged into one flat loop list.
 */
package com.fenbetia.wps.geofencing;

import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2Loop;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WktPolygonParser
{
    private enum Token
    {
        EMPTY, OPENER, CLOSER, COMMA;
    }

    public WktPolygonParser(final String wkt)
    {
        super();

        _tokenizer = new StreamTokenizer(new StringReader(wkt));

        // Lets keywords such as POLYGON or Empty match the lower-case literals compared below.
        _tokenizer.lowerCaseMode(true);
    }

    public S2Polygon parse() throws IOException
    {
        final String word = nextWord();

        if (word.equals("polygon")) {
            return nextPolygon();
        } else if (word.equals("multipolygon")) {
            return nextMultipolygon();
        } else {
            throw new IOException("shape type must be POLYGON or MULTIPOLYGON");
        }
    }

    public static S2Polygon parse(final String wkt) throws IOException
    {
        return new WktPolygonParser(wkt).parse();
    }

    private S2Polygon nextMultipolygon() throws IOException
    {
        // The multipolygon's own opening bracket is consumed here; each inner polygon's bracket is
        // consumed by nextLoopList.
        if (nextOpenerOrEmpty() == Token.EMPTY) {
            throw new IOException("empty multipolygons are not supported");
        }

        final List<S2Loop> list = new ArrayList<S2Loop>();

        list.addAll(nextLoopList());

        // nextCommaOrCloser throws on any other token, so anything but CLOSER here is a comma
        // before the next polygon.
        while (nextCommaOrCloser() != Token.CLOSER) {
            list.addAll(nextLoopList());
        }

        return new S2Polygon(list);
    }

    private S2Polygon nextPolygon() throws IOException
    {
        return new S2Polygon(nextLoopList());
    }

    private List<S2Loop> nextLoopList() throws IOException
    {
        if (nextOpenerOrEmpty() == Token.EMPTY) {
            throw new IOException("empty loop lists are not supported");
        }

        final List<S2Loop> list = new ArrayList<S2Loop>();

        list.add(nextLoop());

        // The closing bracket of the loop list is consumed by the call that ends this loop.
        while (nextCommaOrCloser() == Token.COMMA) {
            list.add(nextLoop());
        }

        return list;
    }

    private S2Loop nextLoop() throws IOException
    {
        if (nextOpenerOrEmpty() == Token.EMPTY) {
            throw new IOException("empty loops are not supported");
        }

        final List<S2Point> list = new LinkedList<S2Point>();

        list.add(nextPoint());

        while (nextCommaOrCloser() == Token.COMMA) {
            list.add(nextPoint());
        }

        /*
         * WKT loops repeat the first vertex as the last one, while S2 loops are implicitly closed,
         * so the repeated last vertex is removed.
         */

        if (list.size() < 4) {
            // Four is the minimum, three distinct vertices plus the repeated first, as in (0 0, 1
            // 0, 0 1, 0 0).
            throw new IOException("too few vertices in a loop");
        }

        final int lastIndex = list.size() - 1;

        // The repeat must be exact, because both ends are compared as S2Points built from the same
        // degree values.
        if (!list.get(lastIndex).equals(list.get(0))) {
            throw new IOException("only closed loops are supported");
        }

        list.remove(lastIndex);

        final S2Loop loop = new S2Loop(list);

        // Lets the WKT list vertices in either winding order: normalize keeps the loop as the
        // smaller region, at most half the sphere.
        loop.normalize();

        return loop;
    }

    private Token nextOpenerOrEmpty() throws IOException
    {
        switch (_tokenizer.nextToken()) {
            case StreamTokenizer.TT_WORD:
                // words are lower-cased by the tokenizer
                if (_tokenizer.sval.equals("empty")) {
                    return Token.EMPTY;
                }
                // Any word other than empty falls through to the exception.
                break;
            case '(':
                return Token.OPENER;
        }

        throw new IOException("left bracket or empty expected");
    }

    private Token nextCommaOrCloser() throws IOException
    {
        switch (_tokenizer.nextToken()) {
            case ')':
                return Token.CLOSER;
            case ',':
                return Token.COMMA;
        }

        throw new IOException("comma or right bracket expected");
    }

    private S2Point nextPoint() throws IOException
    {
        // WKT gives x before y, that is, longitude then latitude. So the point 10 20 becomes
        // latitude 20 and longitude 10.
        final double longitude = nextNumber();
        final double latitude = nextNumber();

        return S2LatLng.fromDegrees(latitude, longitude).toPoint();
    }

    private double nextNumber() throws IOException
    {
        if (_tokenizer.nextToken() != StreamTokenizer.TT_NUMBER) {
            throw new IOException("number expected");
        }

        return _tokenizer.nval;
    }

    private String nextWord() throws IOException
    {
        if (_tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
            throw new IOException("text expected");
        }

        return _tokenizer.sval;
    }

    private final StreamTokenizer _tokenizer;
}
