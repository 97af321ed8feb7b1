// Stand-in for the host platform's LogFactory: logs through java.util.logging, info at FINE level.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                // Info maps to FINE, which java.util.logging's default INFO level hides, so info
                // messages are dropped by default; the host's log records them as info.
                log(Level.FINE, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                StringBuilder text = new StringBuilder(String.valueOf(message));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (arg instanceof Throwable && at < 0) {
                        thrown = (Throwable) arg;
                    } else if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
