package com.app.mobile;

import android.text.InputFilter;
import android.text.Spanned;

public final class MaxLengthFilter implements InputFilter {
	public final UIEdit edit;
	public int maxLength;

	public MaxLengthFilter(UIEdit edit) {
		this.edit = edit;
		this.maxLength = 0;
	}

	public final CharSequence filter(CharSequence source,
			int start, int end, Spanned dest, int dstart,
			int dend) {
	    // Zero means no limit; returning null accepts the input unchanged.
	    if (this.maxLength == 0) {
	        return null;
	    } else {
	        // Free room after the replaced range is removed. For example, max 10, text 8,
	        // replacing 2 chars gives 4.
	        int room = maxLength - (dest.length() - (dend - dstart));
	        // A paste of three or more chars ending in a newline on a single-line edit drops that
	        // final newline.
	        this.edit.dirty = ((!this.edit.multiLine) && (end - start > 2) && (source.charAt(end - 1) == '\n'));
	        if (room <= 0) {
	          return "";
	        } else if (room >= end - start) {
	          if (this.edit.dirty) {
	            return source.subSequence(start, end - 1);
	          } else {
	            return null;
	          }
	        } else {
	          end = start + room;
	          // Do not cut a surrogate pair in half
	          if (Character.isHighSurrogate(source.charAt(end - 1))) {
	            end--;
	            if (end == start) {
	              return "";
	            }
	          }
	          return source.subSequence(start, end);
	        }
	      }
	}
}
