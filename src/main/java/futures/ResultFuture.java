/*
 * Extends Future without adding any methods of its own.
 */
package futures;

import java.util.concurrent.Future;

public interface ResultFuture extends Future {
}
