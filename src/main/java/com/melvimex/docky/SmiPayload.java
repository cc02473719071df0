package com.melvimex.docky;

import java.io.Serializable;

public class SmiPayload implements Serializable {
    /**
     * Always 32 bytes and zero-filled on creation; message is never null initially.
     */
    public byte[] data = new byte[32];
    SmiRecord message = new SmiRecord();

}
