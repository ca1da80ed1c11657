/*
 * Messages detail screen that behaves exactly like SingleMenuItemActivity but is its own activity
 * class.
 */
package com.sylavik.afathau;

public class SingleMenuItemActivityMessages extends SingleMenuItemActivity {
}
