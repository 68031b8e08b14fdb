/*
 * Stands in for the Android system under Robolectric so that tests can drive services by intent.
 * start builds each service class once, through a ServiceController keyed by class name, and hands
 * it every later intent with a rising start id. await idles the main looper, starts any services
 * the app asked for and polls a condition, again and again, until the condition holds or ten
 * seconds pass. A receiver registered with LocalBroadcastManager appends matching broadcasts to a
 * list, which last and awaitBroadcast search from the newest end.
 */
package com.zaltetia.collectionanimewallpaper2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: each service that the app starts is created
 * once and handed every intent sent to it, and local broadcasts can be recorded.
 */
final class AndroidHost {
    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Keyed by class name, in creation order. stop removes an entry, so the next start builds a
     * fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Incremented before each startCommand, so the first command gets 1 and every later command a
     * new id.
     */
    private int startId;

    /** Records the local broadcasts of these actions into broadcasts. */
    AndroidHost record(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // An IntentFilter matches only intents whose categories are all in the filter. Adding
        // DEFAULT lets broadcasts that carry that category be recorded as well as ones that carry
        // none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try
        {
            if (controller == null)
            {
                // create runs onCreate once, here. Later intents to the same class only reach
                // onStartCommand.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        }
        catch (ClassNotFoundException e)
        {
            // A component that names a class absent from the classpath fails the test.
            throw new AssertionError(e);
        }
        // withIntent makes this intent the one the service sees. The flags are always 0.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    <T extends Service> T service(Class<T> serviceClass)
    {
        // Throws NullPointerException when that class was never started or has been stopped.
        return serviceClass.cast(services.get(serviceClass.getName()).get());
    }

    /** Destroys the running instance of the service, as Android does when it stops. */
    void stop(Class<? extends Service> serviceClass)
    {
        // Throws NullPointerException when no instance of that class is held.
        services.remove(serviceClass.getName()).destroy();
    }

    /** Runs the main looper and the services that the app starts until condition holds. */
    void await(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 10000L;
        while (true)
        {
            // Runs the main-thread work that is due, such as AsyncTask onPostExecute calls and
            // local broadcast delivery.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric only records startService calls. Each one is taken from the queue and
            // passed to start, which may queue more, and the inner loop drains them all.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                start(started);
            }
            if (condition.getAsBoolean())
            {
                return;
            }
            // Checked after the condition, so a condition that holds on the last pass still
            // passes. The message lists the broadcasts seen so far, to show how far the app got.
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            }
            try
            {
                // Sleeping gives background threads, such as downloads and AsyncTask work, time to
                // progress before the next pass.
                Thread.sleep(5L);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** The latest recorded broadcast of this action, waiting until there is one. */
    Intent awaitBroadcast(final String action)
    {
        await(() -> last(action) != null);
        // last is called again because await returns nothing. It yields the newest match.
        return last(action);
    }

    Intent last(String action)
    {
        // Walks from the end, so the newest of several matching broadcasts wins. Clearing
        // broadcasts hides the earlier ones.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
        {
            if (action.equals(broadcasts.get(i).getAction()))
            {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Destroys every service it started and stops recording. */
    void shutdown()
    {
        // Unregistering first means broadcasts sent from onDestroy are not recorded.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
    }
}
