package com.fenbetia.accelerator;

/**
 * Defines a region that triggers notifications when the device crosses one of its edges.
 */
class Fence {
    /// A unique identifier assigned to the fence.
    final long id;

    /// The Well Known Text (WKT) representation of the region that has a boundary
    final String wkt;

    Fence(long id, String wkt) {
        this.id = id;
        this.wkt = wkt;
    }

    @Override
    public String toString() {
        return "ID:" + id + " wkt:" + wkt;
    }

    /**
     * Identity is the id alone. Two fences with the same id but different WKT are equal, so a set
     * keeps whichever one was added first.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XORing its high and low halves.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        return id == ((Fence) obj).id;
    }
}
