/*
 * Declares a package-private class with no members or behaviour.
 */
package com.fenbetia;

class EmptyHolder
{
}
