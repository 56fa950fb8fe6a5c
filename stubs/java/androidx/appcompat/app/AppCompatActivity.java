/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (the library is not served here): a plain
 * android.app.Activity that sets the layout given to its constructor as its content view.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.LayoutRes;

public class AppCompatActivity extends Activity {
    @LayoutRes
    private final int contentLayoutId;

    public AppCompatActivity() {
        this(0);
    }

    public AppCompatActivity(@LayoutRes int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentLayoutId != 0) {
            setContentView(contentLayoutId);
        }
    }
}
