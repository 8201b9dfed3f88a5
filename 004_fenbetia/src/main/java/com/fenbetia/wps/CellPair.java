/*
 * Holds a Cell2 and its CellRecord as a Pair2, and tags the pair with a CellAlgorithm.
 */
package com.fenbetia.wps;

import com.fenbetia.Cell2;
import com.fenbetia.Pair2;

class CellPair extends Pair2<Cell2, CellRecord>
{
    final CellAlgorithm algorithm;

    CellPair(final CellAlgorithm algorithm, final Cell2 cell, final CellRecord record)
    {
        super(cell, record);
        this.algorithm = algorithm;
    }
}
