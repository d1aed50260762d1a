// Stands in for the support library's android.support.v4.app.Fragment: the framework Fragment
// does the lifecycle and routes startActivityForResult results back to onActivityResult.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
