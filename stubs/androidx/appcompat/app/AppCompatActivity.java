// Stand-in for AndroidX AppCompat's AppCompatActivity, which this Maven build can't link: the
// platform Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
