/*
 * Builds the replace-or-merge choice from the custom_dialog layout and shows it, with both buttons
 * sending clicks to one listener. The listener receives the clicked View, so it has to tell the
 * buttons apart itself. Nothing here closes the dialog on a click; show returns it so the caller
 * can.
 */
package com.bramerel.stickers.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bramerel.stickers.base.R;

/**
 * Asks whether a new sticker replaces the one on the photo or is laid after merging it.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static CustomDialog show(Context context, View.OnClickListener listener) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.findViewById(R.id.replace_btn).setOnClickListener(listener);
		dialog.findViewById(R.id.merge_btn).setOnClickListener(listener);
		dialog.show();
		return dialog;
	}
}
