/*
 * Comparator that orders camera sizes by area, smallest first. Variant 0 compares
 * android.util.Size values, and every other variant compares Camera.Size values. Any other object
 * type causes a ClassCastException.
 */
package com.app.mobile;

import android.hardware.Camera;
import android.util.Size;

import java.util.Comparator;

public final class SizeComparator implements Comparator {
	  public final int variant;
	  public SizeComparator(int var)
	  {
		this.variant = var;
	  }
	  @Override
	  public int compare(Object first, Object second) {
	    switch(variant) {
	    default:
		    // The areas are multiplied as longs, so large sizes cannot overflow int. signum
		    // reduces the difference to -1, 0 or 1: 1920x1080 (2073600) against 1280x720 (921600)
		    // gives 1.
		    return Long.signum((long) ((Camera.Size)first).width * ((Camera.Size)first).height - (long) ((Camera.Size)second).width * ((Camera.Size)second).height);
	    case 0:
		    return Long.signum((long) ((Size)first).getWidth() * ((Size)first).getHeight() - (long) ((Size)second).getWidth() * ((Size)second).getHeight());
	    
	    }
	  }
}
