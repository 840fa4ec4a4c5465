/*
 * Plain holder for a width, a height and a byte array.
 */
package com.app.mobile;

public final class Tile {
    public short width, height;
    public byte[] data;
}
