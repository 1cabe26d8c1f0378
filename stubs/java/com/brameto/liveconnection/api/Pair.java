// Stand-in for the host application's API type, which can't be had here.
package com.brameto.liveconnection.api;

/**
 * Two values.
 *
 * @param first the first value
 * @param second the second value
 */
public record Pair<A, B>(A first, B second) {
}
