package com.fenbetia.accelerator;

/**
 Indicators for the accuracy of a location.
 */
public enum AccuracyIndicator {
    /**
     Indicates an unknown accuracy.
     */
    UNKNOWN,

    /**
     Indicates that a location is a specific venue.
     */
    VENUE,

    /**
     Indicates that a location is a city block.
     */
    BLOCK,

    /**
     Indicates that a location is a neighborhood.
     */
    NEIGHBORHOOD,

    /**
     Indicates that a location is a zip code.
     */
    ZIP,

    /**
     Indicates that a location is a city.
     */
    CITY,

    /**
     Indicates that a location is a metropolitan statistical area.
     */
    MSA,

    /**
     Indicates that a location is a designated media area.
     */
    DMA,

    /**
     Indicates that a location is a U.S. state.
     */
    STATE,

    /**
     Indicates that a location is a region.
     */
    REGION,

    /**
     Indicates that a location is a country.
     */
    COUNTRY
}
