/*
 * The text watcher of a UIEdit; only afterTextChanged does any work.
 */
package com.app.mobile;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/** Hands each change of a UIEdit's text, with the selection, to the engine. */
public final class EditTextWatcher implements TextWatcher {
	public final UIEdit edit;

	public EditTextWatcher(UIEdit edit) {
		this.edit = edit;
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public final void afterTextChanged(Editable s) {
		long nativeView = edit.nativeView;
		// A change made while nativeView is 0 is dropped, not held back. The selection start and
		// end are read from the Editable after the edit, so they give the caret's new place.
		if (nativeView != 0L) {
			UIEdit.notifyTextChanged(nativeView, s.toString(), Selection.getSelectionStart(s), Selection.getSelectionEnd(s));
		}
	}
}
