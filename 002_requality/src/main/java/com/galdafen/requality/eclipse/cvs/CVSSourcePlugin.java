/*
 * Base OSGi activator for bundles that supply repository clients; subclasses list the team
 * provider IDs they serve and create client instances. start stores the bundle context and the
 * instance in static fields before calling the subclass hook. stop calls its hook first and clears
 * both fields after it.
 */
package com.galdafen.requality.eclipse.cvs;

import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class CVSSourcePlugin implements BundleActivator {
    // Bundle context and plugin instance are kept as singletons
    protected static BundleContext context;
    protected static CVSSourcePlugin plugin;

    /**
     * Package-private, so only classes in this package can read the stored context.
     */
    static final BundleContext getContext() {
        return context;
    }

    protected abstract void actualStart(BundleContext context) throws Exception;

    protected abstract void actualStop(BundleContext context) throws Exception;

    /**
     * Final, so the static fields are always set before actualStart runs, and subclass code can
     * call getDefault and getContext during startup.
     */
    public final void start(BundleContext context) throws Exception {
        CVSSourcePlugin.context = context;
        plugin = this;

        actualStart(context);
    }

    /**
     * actualStop runs while the context is still stored; if it throws, both static fields keep
     * their values.
     */
    public void stop(BundleContext ctx) throws Exception {
        actualStop(ctx);
        context = null;
        plugin = null;
    }

    public static CVSSourcePlugin getDefault() {
        return plugin;
    }

    public abstract List<String> getSupportedTeamProvidersIDList() throws Exception;

    public abstract ICVSClient getInstanceOfSVCClient() throws Exception;

}
