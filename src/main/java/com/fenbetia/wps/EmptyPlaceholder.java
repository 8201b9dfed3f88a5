package com.fenbetia.wps;

/**
 * An empty placeholder class.
 */
class EmptyPlaceholder {
}
