/*
 * Serializable holder for the four integer edges of a rectangle.
 */
package com.melvimex.docky;

import java.io.Serializable;

class Rect implements Serializable {
    int left;
    int top;
    int right;
    int bottom;
}
