/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.bratetix.sdk.media.content;

abstract public class BratetixContentBase
{
}
