package com.fenbetia.wps;

import java.util.ArrayList;

/**
 * An ArrayList of cell records that can be handled as a Batch.
 */
class RecordList extends ArrayList<CellRecord>
        implements Batch
{
    private RecordList()
    {
    }

}
