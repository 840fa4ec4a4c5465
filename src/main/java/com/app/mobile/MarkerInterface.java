/*
 * Empty interface with no members; implementing it adds only the type.
 */
package com.app.mobile;

public interface MarkerInterface {
}
