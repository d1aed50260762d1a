// Stands in for the support library's android.support.v7.widget.LinearLayoutManager: the
// stand-in RecyclerView lays its rows out vertically.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
