package com.fenbetia;

// owner handed to each tracker on construction
public interface TrackerHost
{
}
