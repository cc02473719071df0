package com.melvimex.docky;

import java.io.Serializable;

/**
 * Size, params and chunk are created with the record, so neither object starts out null.
 */
class SmiRecord implements Serializable {
    int size;
    SmiParams params = new SmiParams();
    SmiChunk chunk = new SmiChunk();
}
