/*
 * Undoes one temporary change made to a view before capture.
 */
package com.lanviza.screenshot;

public interface Restorable {

    void restore();

}
