// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: hands the
// java.util.logging records of the server and plug-in loggers on to log4j, as a server does.
package standin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.LogManager;

final class Log4jHandler extends Handler {
    private final SimpleFormatter formatter = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        LogManager.getLogger(name).log(level(record.getLevel()), formatter.formatMessage(record), record.getThrown());
    }

    private static org.apache.logging.log4j.Level level(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return org.apache.logging.log4j.Level.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return org.apache.logging.log4j.Level.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return org.apache.logging.log4j.Level.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return org.apache.logging.log4j.Level.DEBUG;
        }
        return org.apache.logging.log4j.Level.TRACE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
