// Stand-in for the Application base class of an outside library that can't be had here: a plain
// Application, so that MyApplication runs as Android creates it.
package base.app;

import android.app.Application;

public class BaseApplication extends Application {
}
