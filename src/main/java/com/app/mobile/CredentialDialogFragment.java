/*
 * Fingerprint prompt dialog. onCreateDialog builds the title, a cancel button and the fingerprint
 * layout. onResume puts the icon into its listening phase. FingerprintHandler, fed by
 * DialogCallback, then drives updateState and the error text as authentication events arrive. The
 * cancel button fires cancellationSignal, and the final outcome is reported to listener.
 */
package com.app.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ndu.IE2024timing.R;

public final class CredentialDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public String message;
	public int defaultColor;
	public TextView description;
	public TextView errorText;
	public ImageView icon;
	public BiometricCallback listener;
	public final FingerprintHandler handler;
	public final FingerprintManager fingerprintManager;
	public String title;
	public Context context;
	public int errorColor;
	/**
	 * Icon phase: onResume resets it to 0 and moves to 1, FingerprintHandler sets 2 on errors and
	 * 1 after the delay, and 3 is reachable only from 1.
	 */
	public int state;
	public final CancellationSignal cancellationSignal;

	public final void updateState(int newState) {
		AnimatedVectorDrawable drawable = null;
		Drawable d;
		// Below Android M nothing changes, not even state.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		// 0 to 1 and 1 to 2 use the fingerprint-to-error drawable; 2 to 1 and 1 to 3 use
		// error-to-fingerprint.
		if (state == 0 && newState == 1 || state == 1 && newState == 2) {
			d = context.getDrawable(R.drawable.fingerprint_dialog_fp_to_error);
		} else if (state == 2 && newState == 1 || state == 1 && newState == 3) {
			d = context.getDrawable(R.drawable.fingerprint_dialog_error_to_fp);
		} else
			d = null;
		// Any other pair, such as 2 to 2 on a repeated error, leaves both the icon and state
		// unchanged.
		if (d == null)
			return;
		if (d instanceof AnimatedVectorDrawable)
			drawable = (AnimatedVectorDrawable)d;
		icon.setImageDrawable(d);
		// animate only when entering or leaving the error state
		if (drawable != null && (state == 2) != (newState == 2))
			drawable.start();
		state = newState;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		if (i == DialogInterface.BUTTON_NEGATIVE)
			cancellationSignal.cancel();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, with its cancellation signal and handler, survives configuration changes,
		// and back or outside taps cannot close the dialog.
		setRetainInstance(true);
		setCancelable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title != null ? title : "");
		builder.setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), this);
		View view = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog_layout, null);
		description = view.findViewById(R.id.fingerprint_description);
		icon = view.findViewById(R.id.fingerprint_icon);
		errorText = view.findViewById(R.id.fingerprint_error);
		errorText.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
		errorColor = Color.RED;
		// The layout's own text colour is saved so FingerprintHandler can restore it after an
		// error.
		defaultColor = errorText.getCurrentTextColor();
		if (message != null)
			description.setText(message);
		builder.setView(view);
		return builder.create();
	}

	@Override
	public final void onResume() {
		super.onResume();
		state = 0;
		updateState(1);
	}

	public CredentialDialogFragment() {
		cancellationSignal = new CancellationSignal();
		// Null below Android M, so callers must check before use.
		fingerprintManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (FingerprintManager)App.sActivity.getSystemService(Context.FINGERPRINT_SERVICE) : null;
		handler = new FingerprintHandler(this);
	}
	
}
