/*
 * A Dialog whose content is fixed at construction and that cannot be cancelled.
 */
package com.melvimex.docky;

import android.app.Dialog;
import android.content.Context;

/**
 * The consent dialog. Its layout is set here, so its views can be looked up before show().
 */
public class PrivacyTipsDialog extends Dialog {
    public PrivacyTipsDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_privacy_tips);
        // The back key and outside touches leave it showing.
        setCancelable(false);
    }
}
