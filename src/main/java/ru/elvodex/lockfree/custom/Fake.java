/*
 * Declares an empty public class that has no fields or methods.
 */
package ru.elvodex.lockfree.custom;

public class Fake {
}
