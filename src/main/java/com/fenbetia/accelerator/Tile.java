/*
 * Holds a campaign tile's id, version and fence ids. The constructor stores the given list itself,
 * so later changes by the caller show through. `toString` prints only the id and fences.
 */
package com.fenbetia.accelerator;

import java.util.List;

/**
 * Representation for campaigns tiles
 *
 */
class Tile {

  final String id;
  final int version;
  final List<Long> fences;

  Tile(String id, int version, List<Long> fences) {
    this.id = id;
    this.version = version;
    this.fences = fences;
  }

  @Override
  public String toString() {
    return "ID:" + id + " fences:" + fences;
  }
}
