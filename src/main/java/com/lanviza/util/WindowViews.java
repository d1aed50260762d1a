/*
 * Finds the root views of every window in this process by reflecting into the framework's hidden
 * window manager class. The static initializer picks that class and the name of its static
 * singleton field by SDK level; getRootViews then reads the singleton and its mViews field, which
 * holds the roots as a list or an array.
 */
package com.lanviza.util;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WindowViews {
    private static String windowManagerFieldName;
    private static Class windowManagerClass;

    static {
        try {
            windowManagerClass = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "android.view.WindowManagerGlobal" : "android.view.WindowManagerImpl");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManagerFieldName = "sDefaultWindowManager";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                windowManagerFieldName = "sWindowManager";
            } else {
                windowManagerFieldName = "mWindowManager";
            }
        } catch (ClassNotFoundException e) {
            // A missing class fails class initialization, so every later use of WindowViews
            // throws.
            throw new RuntimeException(e);
        } catch (SecurityException se) {
            // A SecurityException is only printed, leaving the fields unset; getRootViews then
            // fails and returns null.
            se.printStackTrace();
        }

    }

    public static View[] getRootViews() {

        View[] views = null;

        try {

            Field mViews = windowManagerClass.getDeclaredField("mViews");
            Field instance = windowManagerClass.getDeclaredField(windowManagerFieldName);


            mViews.setAccessible(true);
            instance.setAccessible(true);

            // The field is static, so get takes null as its target.
            Object windowManager = instance.get(null);

            Object rootViews = mViews.get(windowManager);
            // An ArrayList is copied element by element into an array; any other value is cast to
            // View[].
            if (rootViews instanceof ArrayList) {

                ArrayList vlist = (ArrayList) rootViews;
                views = new View[vlist.size()];

                for (int i = 0; i < views.length; i++) {
                    views[i] = (View) vlist.get(i);
                }
            } else {
                views = (View[]) mViews.get(windowManager);

            }

        } catch (Throwable ignored) {
            // Any reflection or cast failure yields null, so callers must check for it.
            views = null;
        }

        return views;
    }
}
