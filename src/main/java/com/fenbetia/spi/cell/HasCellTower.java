/*
 * Lets any object that exposes a CellTower be sorted by that tower's natural ordering.
 */
package com.fenbetia.spi.cell;

import java.util.Comparator;

public interface HasCellTower
{
    CellTower getCell();

    /**
     * As an interface field this is implicitly public, static and final; a null getCell result
     * throws NullPointerException.
     */
    static Comparator<HasCellTower> CELL_COMPARATOR = new Comparator<HasCellTower>()
    {
        @Override
        public int compare(HasCellTower cell1, HasCellTower cell2)
        {
            return cell1.getCell().compareTo(cell2.getCell());
        }

    };
}
