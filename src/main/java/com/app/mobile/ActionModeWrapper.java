/*
 * Forwards an app's action mode callback and does extra work when the mode ends. Create, click and
 * prepare calls go straight to the delegate, and prepare first asks the window's decor view to
 * refit system windows. Destroy forwards the call, clears App's action mode state and field, tells
 * the window callback the mode finished unless the window reports it is destroyed, and then refits
 * again. The two reflective methods are looked up once in the constructor. Each stays null if its
 * lookup fails, and every use checks for null first.
 */
package com.app.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

/**
 * App's wrapper around an action mode callback: passes each call on to it and clears App's action
 * mode when the mode ends.
 */
public final class ActionModeWrapper extends ActionMode.Callback2 {
	  public final App activity;
	  public final ActionMode.Callback delegate;
	  public Method fitSystemWindowsMethod;
	  public Method contentRectMethod;

	  public ActionModeWrapper(App activity, ActionMode.Callback callback)
	  {
	    this.fitSystemWindowsMethod = null;
	    this.contentRectMethod = null;
	    this.activity = activity;
	    this.delegate = callback;
	    try
	    {
	      // If the lookup fails, the field stays null and both refit steps are skipped.
	      this.fitSystemWindowsMethod = View.class.getMethod("requestFitSystemWindows");
	    }
	    catch (Throwable e)
	    {

	    }
	    try
	    {
	      // The lookup runs on the delegate's runtime class, so only a delegate with a public
	      // onGetContentRect(ActionMode, View, Rect) gets the content-rect call; any other
	      // delegate gets the fallback below.
	      this.contentRectMethod = this.delegate.getClass().getMethod("onGetContentRect", new Class[] { ActionMode.class, View.class, Rect.class });
	    }
	    catch (Throwable e)
	    {

	    }
	  }

	  public void onDestroyActionMode(ActionMode mode)
	  {
	    this.delegate.onDestroyActionMode(mode);
	    this.activity.clearActionModeState();
	    this.activity.actionMode = null;
	    Window window = this.activity.getWindow();
	    boolean destroyed = false;
	    try
	    {
	      // If the lookup or the call fails, destroyed stays false and the window callback is
	      // still notified.
	      destroyed = ((Boolean)Window.class.getMethod("isDestroyed", new Class[0]).invoke(window, new Object[0])).booleanValue();
	    }
	    catch (Throwable e)
	    {

	    }
	    if ((window.getCallback() != null) && (!destroyed))
	      try
	      {
	        // An AbstractMethodError is swallowed here, so a window callback without this method
	        // does not break teardown.
	        window.getCallback().onActionModeFinished(mode);
	      }
	      catch (AbstractMethodError e){
	      }
	    if (this.fitSystemWindowsMethod != null)
	      try
	      {
	        this.fitSystemWindowsMethod.invoke(window.getDecorView(), new Object[0]);
	        // The return is reached only when the refit succeeds; a failure prints its stack trace
	        // and the method ends anyway.
	        return;
	      }
	      catch (Throwable e)
	      {
	        e.printStackTrace();
	      }
	  }

	  public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	  {
	    return this.delegate.onActionItemClicked(mode, item);
	  }

	  public boolean onCreateActionMode(ActionMode mode, Menu menu)
	  {
	    return this.delegate.onCreateActionMode(mode, menu);
	  }

	  public void onGetContentRect(ActionMode mode, View view, Rect rect)
	  {
	    if (this.contentRectMethod != null)
	      try
	      {
	        this.contentRectMethod.invoke(this.delegate, new Object[] { mode, view, rect });
	        return;
	      }
	      catch (Throwable e)
	      {
	        e.printStackTrace();
	        return;
	      }
	    // Fallback when the delegate has no such method: a 300x200 view gives rect (0, 0, 300,
	    // 200), and a null view gives an empty rect.
	    if (view != null)
    {
      rect.set(0, 0, view.getWidth(), view.getHeight());
      return;
    }
    rect.set(0, 0, 0, 0);
	  }

	  public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	  {
	    // The refit runs before the delegate's prepare, and a refit failure does not stop that
	    // prepare.
	    if (this.fitSystemWindowsMethod != null)
	      try
	      {
	        this.fitSystemWindowsMethod.invoke(this.activity.getWindow().getDecorView(), new Object[0]);
	      }
	    catch (Throwable e){
	    	e.printStackTrace();
	      }
    return this.delegate.onPrepareActionMode(mode, menu);
  }
}
