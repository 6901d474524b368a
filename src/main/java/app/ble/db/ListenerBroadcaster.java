/*
 * Keeps a list of Handlers and sends each one its own Message carrying an action code, two ints
 * and an object. Delivery runs on each handler's own thread, so listeners registered from
 * different threads are called on their own loopers.
 */
package app.ble.db;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerBroadcaster
{
    private final List<Handler> handlers = new ArrayList<>();

    public final void addHandler(Handler handler)
    {
        handlers.add(handler);
    }

    public final void removeHandler(Handler handler)
    {
        handlers.remove(handler);
    }

    public final void notifyHandlers(int action, int msg1, int msg2, Object data)
    {
        if ( !handlers.isEmpty() )
        {
            for ( Handler handler : handlers )
            {
                // A Message can be queued only once, so a separate one is obtained for each
                // handler.
                Message.obtain(handler, action, msg1, msg2, data).sendToTarget();
            }
        }
    }
}
