/*
 * Intercepts the back key for every subclass: a back press calls backButtonPressed and is reported
 * as consumed, while any other key goes to the normal FragmentActivity handling.
 */
package com.melnolix.eadmon;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public abstract class BaseActivity extends FragmentActivity {
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean eventConsumed = false;

	    switch (keyCode) {
	      case KeyEvent.KEYCODE_BACK:
	        backButtonPressed();
	        eventConsumed = true;
	        break;
	    }

	    if (eventConsumed) {
	      return true;
	    }
	    else {
	      return super.onKeyDown(keyCode, event);
	    }
	  }

	  /**
	   * Subclasses decide what a back press does.
	   */
	  abstract protected void backButtonPressed();
	}
