package net.fenvonex.time;

/**
 * Empty class with no fields or methods.
 */
class Time$1 {}
