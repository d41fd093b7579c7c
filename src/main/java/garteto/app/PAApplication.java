package garteto.app;

import android.app.Application;

import com.renlenex.privateapi.PABaseApplicationInstance;

/**
 * An application that holds the cloud settings.
 */
public class PAApplication extends Application {

    public PABaseApplicationInstance getSettings() {
        return PABaseApplicationInstance.getInstance();
    }
}
