/*
 * Shows a one-off list dialog. An AlertDialog is built on the stored context and shown at once,
 * and each item tap is sent to the caller's listener.
 */
package com.welbelio.app.appstorymall.bridge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListDialog extends Dialog {

    private Context _context;

    public ListDialog(Context context) {

        super(context);
        this._context = context;
    }

    public AlertDialog showListDialog(String title, String[] dataArray, DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        // A null title leaves the dialog without a title.
        if(title != null)   {
            builder.setTitle(title);
        }

        builder.setItems(dataArray, clickListener);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The dialog is returned so the caller can dismiss it later.
        return alertDialog;
    }

    @Override
    public boolean isShowing() {

        return super.isShowing();
    }
}
