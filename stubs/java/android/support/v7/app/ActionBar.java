// Stands in for the support library's android.support.v7.app.ActionBar: hands on to the
// framework action bar; getTitle gives the title as a String.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public CharSequence getTitle() {
        CharSequence title = bar.getTitle();
        return title == null ? null : title.toString();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
