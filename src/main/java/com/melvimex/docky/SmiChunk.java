/*
 * Serializable chunk record: three int fields and an eagerly created rectangle.
 */
package com.melvimex.docky;

import java.io.Serializable;

class SmiChunk implements Serializable {
    int index;
    int type;
    int format;
    Rect rect = new Rect();
}
