// Stand-in for Fabric Loader's Mixin log bridge: Mixin's log messages go to stderr (stdout belongs to Surefire).
package net.fabricmc.loader.impl.launch;

import java.io.PrintStream;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/**
 * Writes INFO and above to stderr; DEBUG and TRACE too when the system property {@code mixin.debug.verbose} or
 * {@code mixin.debug} is true.
 */
final class StderrLogger extends LoggerAdapterAbstract {
    StderrLogger(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "stderr";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        if (!enabled(level)) {
            return;
        }
        LoggerAdapterAbstract.FormattedMessage formatted = new LoggerAdapterAbstract.FormattedMessage(message, params);
        write(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (enabled(level)) {
            write(level, message, t);
        }
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }

    private static boolean enabled(Level level) {
        if (level == Level.DEBUG || level == Level.TRACE) {
            return Boolean.getBoolean("mixin.debug.verbose") || Boolean.getBoolean("mixin.debug");
        }
        return true;
    }

    private void write(Level level, String message, Throwable t) {
        PrintStream err = System.err;
        synchronized (err) {
            err.println("[" + getId() + "/" + level + "] " + message);
            if (t != null) {
                t.printStackTrace(err);
            }
        }
    }
}
