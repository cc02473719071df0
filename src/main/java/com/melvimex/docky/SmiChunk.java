package com.melvimex.docky;

import java.io.Serializable;

class SmiChunk implements Serializable {
    int offset;
    int length;
    int flags;
    /**
     * Rect is not imported, so this is the Rect of this package, not android.graphics.Rect.
     */
    Rect table = new Rect();
}
