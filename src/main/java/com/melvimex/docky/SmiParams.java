package com.melvimex.docky;

import java.io.Serializable;

/**
 * Plain value holder; every field is 0 until set.
 */
final class SmiParams implements Serializable {
    int widthPx;
    int heightPx;
    int stridePx;
    int depth;
}
