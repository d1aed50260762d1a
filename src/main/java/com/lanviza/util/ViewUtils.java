/*
 * Walks Android view hierarchies depth-first from a given view: dumping them as indented text,
 * collecting views by class, class-name prefix or id, testing containment, and converting a tree
 * into nested ViewNode JSON. Each walk recurses through ViewGroup children in child order,
 * visiting a parent before its children, and stops at views that are not groups. buildViewNode
 * does text masking: a TextView whose id is in the supplied set gets a fixed placeholder instead
 * of its text.
 */
package com.lanviza.util;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ViewUtils {

    private static String describeView(View v, int indent) {

        StringBuilder s = new StringBuilder(32);

        // Pads with indent spaces; each nesting level adds 4, so a grandchild's line starts with 8
        // spaces.
        while (s.length() < indent)
            s.append(' ');

        s.append(v.getClass().toString());
        s.append(" #"); s.append(v.getId()); s.append(' ');

        // getLocationOnScreen fills this with x then y in screen pixels.
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        // Collects flags appended after the position and size, while the type markers below go
        // straight into s ahead of them.
        String extraCrap = "";

        if (v instanceof TextView) {
            TextView tv = (TextView)v;
            CharSequence text = tv.getText();
            extraCrap += " TextView.text='" + text + "'";
        }

        if (v.willNotCacheDrawing()) {
            extraCrap += " willNotCacheDrawing";
        }
        if (v.willNotDraw()) {
            extraCrap += " willNotDraw";
        }
        if (v.getVisibility() != View.VISIBLE) {
            extraCrap += " visibility=" + v.getVisibility();
        }
        if (!v.isShown()) {
            extraCrap += " !isShown";
        }

        if (v instanceof GLSurfaceView) {
            s.append(" GLSurfaceView");
        }

        if (v instanceof SurfaceView) {
            s.append(" SurfaceView");

            // Adds one more marker for SurfaceViews whose class name starts with "maps.".
            if (v.getClass().getName().startsWith("maps.")) {
                s.append(" GoogleMaps");
            }
        }

        // TextureView exists only from this API level, so the instanceof check is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (v instanceof TextureView) {
                s.append(" TextureView");
            }
        }
        // Produces text like " (0,210 1080x1920)" followed by any collected flags.
        s.append(" (" + loc[0] + "," + loc[1] + " " + v.getMeasuredWidth() + "x" + v.getMeasuredHeight() + ")" + extraCrap);

        if (v instanceof WebView) {
            WebView wv = (WebView)v;
            s.append(" url: " + wv.getUrl());
        }

        s.append("\n");

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                // Each child recurses with 4 more spaces, and every returned block already ends
                // with a newline.
                s.append(describeView(vg.getChildAt(i), indent + 4));
            }
        }

        return s.toString();
    }


    public static String describeTree(View view) {
        return describeView(view, 0);
    }

    /**
     * Returns an empty list when v is not shown; otherwise v's class name and, for a group, one
     * more element: a list holding, for each shown child, its full describeTree text if it is a
     * group or just its class name if not. A shown FrameLayout with one shown TextView gives
     * [FrameLayout name, [TextView name]].
     */
    public static List getVisibleViewNames(View v) {

        ArrayList result = new ArrayList();

        if (v.isShown()) {
            result.add(v.getClass().getName());

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;

                ArrayList children = new ArrayList();

                for (int i = 0; i < vg.getChildCount(); i++) {
                    View c = vg.getChildAt(i);

                    if (c.isShown()) {
                        if (c instanceof ViewGroup) {
                            children.add(describeTree(c));
                        } else {
                            children.add(c.getClass().getName());
                        }

                    }
                }

                result.add(children);
            }
        }

        return result;
    }

    /**
     * Pre-order and root included; the same result list is passed down each call and returned.
     */
    private static List collectInstancesOf(View root, Class targetClass, List result) {

        if (targetClass.isInstance(root)) {
            result.add(root);
        }

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            final int n  = vg.getChildCount();
            for (int i = 0; i < n; i++) {
                collectInstancesOf(vg.getChildAt(i), targetClass, result);
            }
        }

        return result;
    }
    public static ArrayList findViewsByClass(View root, Class targetClass) {
        // The cast holds because the ArrayList passed in is the list returned.
        return (ArrayList) collectInstancesOf(root, targetClass, new ArrayList());
    }

    private static List collectClassesByName(View root, String namePrefix, List result) {

        String className = root.getClass().getName();

        // Plain prefix match on the fully qualified name, so "android.widget.Text" matches both
        // TextView and TextSwitcher.
        if (className.startsWith(namePrefix)) {
            result.add(root);
        }

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            final int n  = vg.getChildCount();
            for (int i = 0; i < n; i++) {
                collectClassesByName(vg.getChildAt(i), namePrefix, result);
            }
        }

        return result;
    }

    /**
     * Return all views that are instances of a class with a name that starts with a given prefix
     *
     * @param root The root view
     * @param namePrefix The class name prefix, for example com.foo.CoolView
     * @return A list of view instances
     */
    public static List findViewsByClassName(View root, String namePrefix) {
        return collectClassesByName(root, namePrefix, new ArrayList());
    }

    public static int indexInParent(View v) {
        // The parent must be a ViewGroup; a view with no parent throws NullPointerException at
        // getChildCount.
        ViewGroup parent = (ViewGroup) v.getParent();
        final int n  = parent.getChildCount();

        for (int i = 0; i < n; i++) {
            // Compares by identity, so only the very same view object matches.
            if (parent.getChildAt(i) == v) return i;
        }

        // not found among the parent's children
        return 0;
    }

    /**
     * Determine if a view contains (or is) another view
     */
    public static boolean containsView(View container, View other) {

        // Identity check first; then the search goes depth-first through groups and stops at the
        // first hit.
        if (container == other) {
            return true;
        } else {

            if (container instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) container;

                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (containsView(vg.getChildAt(i), other)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static View findRootView(View v) {

        View rootView = v;

        // Follows getRootView until it returns the view itself or null, ending at the topmost view
        // reachable this way.
        while (rootView.getRootView() != null && rootView != rootView.getRootView()) {
            rootView = rootView.getRootView();
        }

        return rootView;
    }

    public static List findViewsById(View root, int id) {
        List result = new ArrayList();
        collectById(root, id, result);
        return result;
    }

    private static List collectById(View view, int id, List result) {

        // Pre-order; an id of View.NO_ID matches every view that has no id.
        if (view.getId() == id) {
            result.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                collectById(vg.getChildAt(i), id, result);
            }
        }

        return result;
    }

    /**
     * sensitiveViewSet is queried with the boxed view id, so it must hold Integer ids; a null set
     * throws once a TextView is reached.
     */
    public static ViewNode buildViewNode(View view, Set sensitiveViewSet) {
        ViewNode viewNode = new ViewNode();

        viewNode.setName(view.getClass().toString());
        viewNode.setVisibility(view.getVisibility());
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        viewNode.setX(loc[0]);
        viewNode.setY(loc[1]);

        viewNode.setHeight(view.getMeasuredHeight());
        viewNode.setWidth(view.getMeasuredWidth());
        viewNode.setContentDescription(view.getContentDescription());
        viewNode.setId(view.getId());
        // Below this API level alpha is reported as fully opaque rather than read from the view.
        viewNode.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? view.getAlpha() : 1.0f);

        viewNode.setFocusable(view.isFocusable());
        viewNode.setEnabled(view.isEnabled());

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (sensitiveViewSet.contains(view.getId())) {
                viewNode.setText("*****");
            } else {
                viewNode.setText(tv.getText());
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                // Each child subtree is built completely before it is attached, and the same
                // sensitive set is passed down.
                viewNode.addChild(buildViewNode(vg.getChildAt(i), sensitiveViewSet));
            }

        }

        return viewNode;
    }
}
