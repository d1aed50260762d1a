// Stands in for the design library's android.support.design.widget.TextInputLayout: a vertical
// LinearLayout around its EditText that shows the error text under it.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private TextView errorView;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setError(CharSequence error) {
        if (error == null) {
            setErrorEnabled(false);
            return;
        }
        // Unlike the library, an empty error still adds a row.
        setErrorEnabled(true);
        errorView.setText(error);
    }

    public void setErrorEnabled(boolean enabled) {
        if (enabled && errorView == null) {
            errorView = new TextView(getContext());
            errorView.setTextColor(0xFFD32F2F);
            addView(errorView);
        } else if (!enabled && errorView != null) {
            removeView(errorView);
            errorView = null;
        }
    }
}
