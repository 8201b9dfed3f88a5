package com.fenbetia;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A version of {@link CellSource} which logs changes in cell state. */
public class CellTracker implements CellSource {
    /** Log instance */
    private static final Logger log = Logger.forClass(CellTracker.class);

    /** Types to log changes for */
    private final Set<CellType> enabledTypes;

    /** Holds the cell types of the last observed cells */
    private final Map<Cell, CellType> lastTypes = new HashMap<Cell, CellType>();

    /** Constructs a cell tracker which logs all cell state changes */
    public CellTracker() {
        this(EnumSet.allOf(CellType.class));
    }

    /**
     * @param enabledTypes the types of cells whose state changes will be logged
     */
    public CellTracker(EnumSet<CellType> enabledTypes) {
        if (enabledTypes == null) throw new IllegalArgumentException(strings[2]);

        this.enabledTypes = enabledTypes;

        log.log(strings[1] + enabledTypes);
    }

    // implement CellSource:

    public boolean applyCells(Collection<Cell> cells) {
        if (cells == null) {
            lastTypes.clear();

            return false;
        }

        boolean isChanged = false;
        boolean isEnabled = log.isEnabled();

        for (Cell cell : cells) {
            CellType type = cell.getType();

            // if the type changed, log the change if enabled
            if (enabledTypes.contains(type) && type != lastTypes.get(cell)) {
                isChanged = true;

                if (isEnabled) log.log(strings[0] + cell);
            }

            lastTypes.put(cell, type);
        }

        return isChanged;
    }

    private static final String[] strings = new String[]{decode(""),
        decode(""),
        decode("")};

    /** Decodes an XOR-obfuscated string constant. */
    private static String decode(String str) {
        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 67;
                    break;
            }

            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
