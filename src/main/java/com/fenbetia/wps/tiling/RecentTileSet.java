package com.fenbetia.wps.tiling;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps track of recent tiles, most recent first.
 */

final class RecentTileSet {
    /**
     * @param maxSize the maximum number of items in a recent tile set
     */

    RecentTileSet(int maxSize) {
        assert maxSize > 0;
        _maxSize = maxSize;
        _list = new LinkedList<TileInfo>();
    }

    /**
     * Adds the given tile to us, replacing all intersecting tiles.
     * @returns the number of replaced tiles
     */

    int add(TileInfo tile) {
        // remove intersecting entries
        int numIntersecting = removeIntersecting(tile);

        // Intersecting tiles are removed first, so the new tile is added at the front and only the
        // oldest tile can push the size over. One removal always restores maxSize.
        _list.addFirst(tile);
        if (_list.size() > _maxSize) _list.removeLast();

        // The trimmed oldest tile is not counted, only the intersecting ones.
        return numIntersecting;
    }

    void clear() {
        _list.clear();
    }

    boolean isEmpty() {
        return _list.isEmpty();
    }

    /**
     * Finds the first tile (if any) in us that intersects the given tile.
     */

    TileInfo findIntersecting(TileInfo tile) {
        for (Iterator<TileInfo> i = _list.iterator(); i.hasNext(); /* nothing */) {
            TileInfo existing = i.next();
            // The list is most recent first, so this returns the newest intersecting tile.
            if (existing.intersect(tile)) return existing;
        }
        return null;
    }

    /**
     * Checks to see if any tile in this {@link RecentTileSet} intersects the given tile.
     */

    boolean hasIntersecting(TileInfo tile) {
        return findIntersecting(tile) != null;
    }

    private int removeIntersecting(TileInfo tile) {
        int numIntersecting = 0;
        for (Iterator<TileInfo> i = _list.iterator(); i.hasNext(); /* nothing */) {
            TileInfo existing = i.next();
            if (existing.intersect(tile)) {
                i.remove();
                ++numIntersecting;
            }
        }
        return numIntersecting;
    }

    @Override
    public String toString() {
        // Tile ids joined by ", ", or an empty string when there are none.
        StringBuilder s = new StringBuilder();
        for (TileInfo tile : _list) {
            if (s.length() > 0) s.append(", ");
            s.append(tile.getId());
        }
        return s.toString();
    }

    // private data members

    private final int _maxSize;
    private final LinkedList<TileInfo> _list;
}
