/*
 * Frees native resources after their Java owners become unreachable. Each registration wraps the
 * owner in a phantom reference tied to one shared queue, and keeps that reference in a
 * synchronized set. A daemon thread, started when the singleton is built, blocks on the queue,
 * drops each enqueued reference from the set and calls its resource's release.
 */
package com.jniwrapper;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases each registered native resource once its owner is no longer reachable, on one daemon
 * thread.
 */
public final class NativeResourceCollector implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(NativeResourceCollector.class);
    private static final NativeResourceCollector instance = new NativeResourceCollector();

    private final ReferenceQueue queue = new ReferenceQueue();
    /**
     * Keeps the references themselves reachable until their resources are released.
     */
    private final Set references = Collections.synchronizedSet(new HashSet());

    private NativeResourceCollector() {
        // Daemon, so this endless loop never keeps the JVM from exiting.
        Thread thread = new Thread(this, "Native resource collector");
        thread.setDaemon(true);
        thread.start();
    }

    public static NativeResourceCollector getInstance() {
        return instance;
    }

    public void addNativeResource(Object owner, NativeResource resource) {
        references.add(new ResourceReference(owner, resource, queue));
    }

    public void run() {
        while (true) {
            ResourceReference reference;
            try {
                // Blocks until the garbage collector enqueues a reference whose owner has become
                // phantom reachable; an interrupt ends the thread.
                reference = (ResourceReference) queue.remove();
            } catch (InterruptedException e) {
                return;
            }
            references.remove(reference);
            try {
                reference.resource.release();
            } catch (Throwable e) {
                // A failing release is logged and skipped, so the thread keeps serving the
                // remaining resources.
                logger.error("Failed to release a native resource", e);
            }
        }
    }

    private static class ResourceReference extends PhantomReference {
        /**
         * The resource is held here rather than reached through the owner, since a phantom
         * reference never hands back its referent.
         */
        private final NativeResource resource;

        ResourceReference(Object owner, NativeResource resource, ReferenceQueue queue) {
            super(owner, queue);
            this.resource = resource;
        }
    }
}
