package com.fenbetia.spi.cell;

/**
 * Base of all cell towers. Towers of different kinds are ordered by kind; subclasses order towers
 * of the same kind by their ids. Equality is defined by compareTo.
 */
public abstract class CellTower implements Comparable<CellTower>, Cloneable
{
    public int compareTo(CellTower o)
    {
        return getClass().getName().compareTo(o.getClass().getName());
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o instanceof CellTower && compareTo((CellTower) o) == 0);
    }

    @Override
    public int hashCode()
    {
        return getClass().getName().hashCode();
    }

    public abstract boolean hasCellGlobalId();

    public abstract long getCellGlobalId();

    @Override
    public abstract CellTower clone();
}
