// Stand-in for the loader's Mixin logger: WARN and above to stderr (ERROR/FATAL also recorded in MixinAgent.ERRORS), INFO and below through slf4j.
package net.neoforged.fml.loading.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

public class AgentLogger extends LoggerAdapterAbstract {
    private final Logger slf4j;

    public AgentLogger(String name) {
        super(name);
        this.slf4j = LoggerFactory.getLogger(name);
    }

    @Override public String getType() { return "stand-in agent logger"; }
    @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
    @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, "Throwing " + t, t); return t; }

    @Override
    public void log(Level level, String message, Object... params) {
        FormattedMessage formatted = new FormattedMessage(message, params);
        log(level, formatted.getMessage(), formatted.getThrowable());
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        switch (level) {
            case FATAL, ERROR -> MixinAgent.error("[" + getId() + "] " + message, t);
            case WARN -> {
                System.err.println("[mixin-agent] WARN [" + getId() + "] " + message);
                if (t != null) t.printStackTrace();
            }
            case INFO -> slf4j.info(message, t);
            case DEBUG -> slf4j.debug(message, t);
            default -> slf4j.trace(message, t);
        }
    }
}
