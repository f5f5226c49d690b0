/*
 * Starts the SDK with this application as the process creates it.
 */
package jaltador.billion;

import android.app.Application;

import com.igaworks.adbrix.Adbrix;

public class BillionApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Adbrix.init(this);
    }
}
