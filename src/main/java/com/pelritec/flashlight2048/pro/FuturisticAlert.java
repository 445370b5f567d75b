package com.pelritec.flashlight2048.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with one alert line, closed by its button.
 */
public class FuturisticAlert extends AlertDialog {

	public FuturisticAlert(Context context, String alertText) {
		super(context);
		setMessage(alertText);
		setButton(BUTTON_POSITIVE, context.getString(R.string.alert_ok),
				(DialogInterface.OnClickListener) null);
	}
}
