package com.fenbetia.wps;

/**
 * Holds a score in association with a {@link Logger}.
 * Ordering follows hash codes only.
 */
class ScoredItem implements Comparable<ScoredItem>
{
    private final Logger owner;
    private int          score;
    private final int    id;

    ScoredItem(Logger owner, int score, int id)
    {
        this.owner = owner;
        this.score = score;
        this.id = id;
    }

    void setScore(int score)
    {
        this.score = score;
    }

    Logger getOwner()
    {
        return this.owner;
    }

    public int compareTo(ScoredItem that)
    {
        return this.hashCode() < that.hashCode() ? -1 : this.hashCode() > that.hashCode() ? 1 : 0;
    }

}
