/*
 * Gives each widget's list a TextRemoteViewsFactory built from the application context and the
 * intent whose extras MyWidgetProvider sets.
 */
package com.obbelix.legacy.stickynotes;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TextRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
