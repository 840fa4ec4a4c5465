/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.app.mobile;

public interface CallbackMarker {
}
