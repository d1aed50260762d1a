/*
 * Represents one view as a JSON object holding name, position, size, visibility, text and a
 * children array, filled by typed setters so callers build a tree by nesting nodes through
 * addChild. Every setter catches the JSONException that org.json can throw, logs it and leaves the
 * key as it was, so one bad value never stops tree building. The constructor seeds the children
 * array, which addChild needs before it can append.
 */
package com.lanviza.util;

import android.util.Log;
import android.view.View;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode extends JSONObject {
    /**
     * Maps the three View visibility constants to their names; any other value maps to null.
     */
    HashMap visibilityNames = new HashMap() {
        {
            put(View.VISIBLE, "VISIBLE");
            put(View.GONE, "GONE");
            put(View.INVISIBLE, "INVISIBLE");
        }
    };

    /**
     * Keys written by the setters below; children holds nested nodes as a JSON array.
     */
    private static final String KEY_TEXT    = "text";

    private static final String KEY_CHILDREN  = "children";

    private static final String KEY_NAME    = "name";

    private static final String KEY_X    = "x";

    private static final String KEY_Y    = "y";

    private static final String KEY_WIDTH    = "width";

    private static final String KEY_HEIGHT    = "height";

    private static final String KEY_VISIBILITY = "visibility";

    private static final String KEY_ENABLED = "enabled";

    private static final String KEY_FOCUSABLE = "focusable";

    private static final String KEY_ALPHA = "alpha";

    private static final String KEY_ID = "id";

    private static final String KEY_CONTENT_DESCRIPTION = "contentDescription";

    public ViewNode() {
        try {
            // addChild reads this array with getJSONArray, which throws if the key is absent, so
            // it is created up front.
            this.put(KEY_CHILDREN, new JSONArray());
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setName(String viewType) {
        try {
            this.put(KEY_NAME, viewType);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

    }

    public void setX(int x) {
        try {
            this.put(KEY_X, x);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setY(int y) {
        try {
            this.put(KEY_Y, y);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setWidth(int width) {
        try {
            this.put(KEY_WIDTH, width);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setHeight(int height) {
        try {
            this.put(KEY_HEIGHT, height);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setVisibility(int visibility) {
        try {
            // An unknown visibility code gives null, and put with a null value removes the key
            // instead of storing it.
            this.put(KEY_VISIBILITY, visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setText(CharSequence text) {
        try {
            // A null text likewise removes the key rather than storing null.
            this.put(KEY_TEXT, text);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void addChild(JSONObject child) {
        try {
            // getJSONArray returns the stored array itself, so the child is appended in place; the
            // put that follows keeps the key pointing at that same array.
            JSONArray children = this.getJSONArray(KEY_CHILDREN);
            children.put(child);
            this.put(KEY_CHILDREN, children);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setContentDescription(CharSequence contentDescription) {
        try {
            // Views without a content description pass null, which removes this key.
            this.put(KEY_CONTENT_DESCRIPTION, contentDescription);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

    }

    public void setId(int id) {
        try {
            this.put(KEY_ID, id);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setAlpha(float alpha) {
        try {
            // put rejects NaN or infinite numbers with JSONException, so such an alpha is logged
            // and left out.
            this.put(KEY_ALPHA, alpha);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setFocusable(boolean focusable) {
        try {
            this.put(KEY_FOCUSABLE, focusable);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            this.put(KEY_ENABLED, enabled);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }
    }
}
