/*
 * Keeps the most recent DebugFlags, newest at the head, and drops the oldest once the count passes
 * capacity. Entries enter only through push. containsMatch and removeMatches test entries with
 * DebugFlags.matches. toString joins each entry's describe() output, newest first, with a fixed
 * separator.
 */
package com.fenbetia.wps;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A capacity bounded list of debug flag sets, newest first.
 */
final class BoundedHistory
{
    private final int capacity;
    private final LinkedList<DebugFlags> items;

    BoundedHistory(int capacity)
    {
        // Capacity must be at least one; with capacity 1 each push replaces the previous entry.
        assert 0 < capacity;
        this.capacity = capacity;
        this.items = new LinkedList<DebugFlags>();
    }

    void push(DebugFlags item)
    {
        // Adding before trimming lets the list briefly hold capacity + 1 items, and removing from
        // the tail then discards the oldest: with capacity 3, [c,b,a] becomes [d,c,b] after
        // push(d).
        this.items.addFirst(item);
        if (this.items.size() > this.capacity) {
            this.items.removeLast();
        }
    }

    void clear()
    {
        this.items.clear();
    }

    boolean isEmpty()
    {
        return this.items.isEmpty();
    }

    boolean containsMatch(DebugFlags flags)
    {
        int guard = DebugFlags.loopGuard;
        for (DebugFlags entry : this.items) {
            if (entry.matches(flags)) {
                return true;
            }
            if (guard != 0) {
                break;
            }
        }
        return false;
    }

    void removeMatches(DebugFlags flags)
    {
        int guard = DebugFlags.loopGuard;
        for (Iterator<DebugFlags> iterator = this.items.iterator(); iterator.hasNext();) {
            // Removal goes through the iterator so the LinkedList is not changed behind the loop's
            // back.
            if (iterator.next().matches(flags)) {
                iterator.remove();
            }
            if (guard != 0) {
                break;
            }
        }
    }

    @Override
    public String toString()
    {
        int guard = DebugFlags.loopGuard;
        StringBuilder builder = new StringBuilder();
        for (DebugFlags item : this.items) {
            // The separator only goes between entries, so an empty history gives an empty string
            // and a single entry gives its description alone.
            if (builder.length() > 0) {
                builder.append(BoundedHistory.separator);
            }
            builder.append(item.describe());
            if (guard != 0) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Built once in the static block below and shared by every toString call.
     */
    private static final String separator;
    static {
        // Decodes the separator string.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        separator = new String(chars).intern();
    }
}
