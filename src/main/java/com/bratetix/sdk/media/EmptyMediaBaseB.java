/*
 * Declares an empty abstract class that adds no state or behavior.
 */
package com.bratetix.sdk.media;

public abstract class EmptyMediaBaseB {}
