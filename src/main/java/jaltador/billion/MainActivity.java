package jaltador.billion;

import android.app.Activity;

/**
 * The launcher, which also receives the app's own deep links (scheme billion). Sessions and deep
 * links are tracked by the SDK through the activity lifecycle callbacks.
 */
public class MainActivity extends Activity {
}
