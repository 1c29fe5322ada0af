// Stand-in for the Tapjoy SDK's action request (see Tapjoy).
package com.tapjoy;

/**
 * Empty here, unlike Tapjoy's, which declares completed and cancelled.
 */
public interface TJActionRequest {
}
