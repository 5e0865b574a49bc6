package com.jalteren.lib.xml;

/**
 * Marks an object that stands for a place.
 */
public interface PlaceObjectType {
}
