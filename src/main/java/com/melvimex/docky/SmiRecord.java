package com.melvimex.docky;

import java.io.Serializable;

/**
 * Header and display are created with the message, so neither object starts out null.
 */
class SmiRecord implements Serializable {
    int code;
    SmiParams header = new SmiParams();
    SmiChunk display = new SmiChunk();
}
