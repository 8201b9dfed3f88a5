package com.fenbetia.accelerator;

/**
 * Defines a tile that has data stored in Accelerator. Instances of this class are not added by the
 * application but instead exist as part of a {@link CampaignInfoGroup} object.
 */
class CampaignTile {
    final String tileId;
    final String campaignName;
    final int version;
    final int size;

    CampaignTile(String tileId, String campaignName, int version, int size) {
        this.tileId = tileId;
        this.campaignName = campaignName;
        this.version = version;
        this.size = size;
    }

    /**
     * Hash and equality use only tileId and campaignName. Two versions or sizes of the same tile
     * are equal, so a set holds just one of them. Both fields must be non-null, or these methods
     * throw.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + campaignName.hashCode();
        result = prime * result + tileId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares exact classes, so an instance of a subclass never equals an instance of this
        // class.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        return tileId.equals(((CampaignTile) obj).tileId)
                && campaignName.equals(((CampaignTile) obj).campaignName);
    }

    @Override
    public String toString() {
        return "tileID:" + tileId + " campaignName:" + campaignName + " version:" + version
                + " size:" + size + "";
    }
}
