/*
 * Serves several interfaces from one class, with kind choosing the behaviour. As an insets
 * listener it turns window insets into view padding. As a component factory it returns executors,
 * transport or installation objects, or an AgentFormatter. As a task callback it turns a completed
 * task's Bundle into a registration string, and as a store function it reads transport contexts
 * from SQLite. Which methods make sense depends on the kind it was built with; the EventSource
 * constructor fixes kind 6.
 */
package app.bridge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.tasks.Task;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;

import component.ComponentFactory;
import component.ComponentKey;
import event.EventSource;
import event.RouteContext;
import event.RouteContextBuilder;
import executor.MainThreadExecutor;
import geometry.EdgeInsets;
import insets.InsetsImpl;
import insets.InsetsListener;
import insets.InsetsState;
import platform.AgentFormatter;
import platform.VersionEntry;
import platform.VersionRegistry;
import priority.PriorityCodec;
import registry.Container;
import store.StoreFunction;
import task.TaskCallback;
import task.TaskFailedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CancellationException;

/** Shared implementation of several callback and factory interfaces, selected by kind. */
public final class ServiceComponentAdapter implements InsetsListener, ComponentFactory, TaskCallback, StoreFunction {
    public final int kind;

    public ServiceComponentAdapter(int kind) {
        this.kind = kind;
    }

    public ServiceComponentAdapter(EventSource ignoredSource) {
        this.kind = 6;
    }

    public static WindowInsets consumedInsets() {
        return WindowInsets.CONSUMED;
    }

    /** Applies the system insets as view padding and consumes them. */
    @Override public InsetsState applyWindowInsets(View view, InsetsState windowInsets) {
        InsetsImpl impl = windowInsets.impl;
        // Left, top and right padding come from the type-647 insets. Bottom takes the larger of
        // that bottom and the type-8 bottom; e.g. 48 and 300 give 300. The insets are then
        // reported as consumed.
        EdgeInsets sideInsets = impl.getInsets(647);
        EdgeInsets bottomInsets = impl.getInsets(8);
        view.setPadding(sideInsets.left, sideInsets.top, sideInsets.right,
                Math.max(sideInsets.bottom, bottomInsets.bottom));
        return InsetsState.CONSUMED;
    }

    @Override public Object create(Container component) {
        // Kinds 20 to 22 return the executors held by ExecutorsRegistrar and 23 the main-thread
        // executor. Kinds 24, 25 and any unlisted kind go to TransportRegistrar, and kind 1 to
        // FirebaseInstallationsRegistrar.
        switch (kind) {
            case 20: return ExecutorsRegistrar.a.get();
            case 21: return ExecutorsRegistrar.c.get();
            case 22: return ExecutorsRegistrar.b.get();
            case 23: return MainThreadExecutor.INSTANCE;
            case 24: return TransportRegistrar.c(component);
            case 25: return TransportRegistrar.b(component);
            case 8: {
                Set entries = component.getAll(ComponentKey.of(VersionEntry.class));
                // Lazily created shared registry, double-checked under the class lock.
                VersionRegistry versions = VersionRegistry.instance;
                if (versions == null) {
                    synchronized (VersionRegistry.class) {
                        versions = VersionRegistry.instance;
                        if (versions == null) {
                            versions = new VersionRegistry(0);
                            VersionRegistry.instance = versions;
                        }
                    }
                }
                // The formatter combines every registered VersionEntry with the shared registry.
                return new AgentFormatter(entries, versions);
            }
            case 1: return FirebaseInstallationsRegistrar.a(component);
            default: return TransportRegistrar.a(component);
        }
    }

    @Override public Object onResult(Task task) throws IOException {
        // Kinds 3 and 4 return fixed values without reading the task.
        if (kind == 3) return 403;
        if (kind == 4) return -1;
        Object result;
        // Task state is read under its lock. The task must be complete; a cancellation is
        // rethrown, an IOException passes through unchanged, and any other failure is wrapped in
        // TaskFailedException.
        synchronized (task.lock) {
            if (!task.complete) throw new IllegalStateException("Task is not yet complete");
            if (task.canceled) throw new CancellationException("Task is already canceled.");
            if (task.exception instanceof IOException) throw (IOException) task.exception;
            if (task.exception != null) throw new TaskFailedException(task.exception);
            result = task.result;
        }
        Bundle response = (Bundle) result;
        if (response == null) throw new IOException("SERVICE_NOT_AVAILABLE");
        String value = response.getString("registration_id");
        // The result is registration_id, or else unregistered. Only when both are missing is error
        // read: "RST" becomes INSTANCE_ID_RESET, any other error becomes the message, and no error
        // is logged with the full response and treated as service not available.
        if (value == null && (value = response.getString("unregistered")) == null) {
            String error = response.getString("error");
            if ("RST".equals(error)) throw new IOException("INSTANCE_ID_RESET");
            if (error != null) throw new IOException(error);
            Log.w("FirebaseMessaging", "Unexpected response: " + response, new Throwable());
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return value;
    }

    @Override public Object apply(Object database) {
        // The join keeps only contexts that have at least one event, and distinct stops a context
        // from repeating once per event.
        try (Cursor cursor = ((SQLiteDatabase) database).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0])) {
            ArrayList<RouteContext> contexts = new ArrayList<>();
            while (cursor.moveToNext()) {
                RouteContextBuilder builder = RouteContext.builder();
                builder.setBackendName(cursor.getString(1));
                // The stored integer is turned back into a priority by PriorityCodec.
                builder.priority = PriorityCodec.fromValue(cursor.getInt(2));
                // Extras are stored as Base64 text; null stays null, anything else is decoded with
                // default flags.
                builder.extras = cursor.getString(3) == null ? null :
                        Base64.decode(cursor.getString(3), 0);
                contexts.add(builder.build());
            }
            // The cursor closes through try-with-resources; with no matching rows the list is
            // empty.
            return contexts;
        }
    }
}
