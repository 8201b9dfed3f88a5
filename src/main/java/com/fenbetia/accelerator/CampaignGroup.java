package com.fenbetia.accelerator;

import java.util.List;
import java.util.Set;

/**
 * Groups a list of campaigns with a set of boundary fences.
 */
class CampaignGroup {
    /**
     * Defines a list of campaigns that allows assigning customer names to collections of tiles.
     */
    final List<Campaign> campaigns;

    /**
     * Defines a set of boundary fences.
     */
    final Set<Fence> fences;

    /**
     * Both collections are kept by reference, not copied.
     */
    CampaignGroup(List<Campaign> campaigns, Set<Fence> fences) {
        this.campaigns = campaigns;
        this.fences = fences;
    }

    @Override
    public String toString() {
        // Used for logging; each element prints through its own toString.
        return "campaigns:" + campaigns + " fences:" + fences;
    }
}
