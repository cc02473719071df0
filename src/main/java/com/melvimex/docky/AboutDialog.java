/*
 * Alert dialog showing the inflated about layout as its content, titled with the about string
 * resource.
 */
package com.melvimex.docky;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class AboutDialog extends AlertDialog {
    public AboutDialog(Context context) {
        super(context);
        View content=getLayoutInflater().inflate(R.layout.aboutdialog,null);
        setTitle(R.string.about_info);
        // building alert
        setView(content);
    }
}
