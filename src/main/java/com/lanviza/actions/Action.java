/*
 * Declares the two operations every serializable action must provide: launching it and showing its
 * dialog.
 */
package com.lanviza.actions;

import android.app.Activity;
import android.content.Context;

import java.io.Serializable;

public interface Action extends Serializable {
	public void launch(Context context);
	public void showDialog(Activity activity);
}
