/*
 * Declares one no-argument updateTab callback for implementers.
 */
package com.alvavan.spice;

public interface ITabEvents {
    void updateTab();
}
