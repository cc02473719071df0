package com.melvimex.docky;

import java.io.Serializable;

/**
 * Plain value holder; every field is 0 until set.
 */
final class SmiParams implements Serializable {
    int length;
    int level;
    int state;
    int mode;
}
