// Stand-in for Oracle's oracle.spatial.util.Logger: named loggers writing leveled messages
// to the global output streams (System.err until one is added). Levels: FINEST 0, DEBUG 1,
// INFO 2, WARN 3, ERROR 4, FATAL 5, from the system property oracle.spatial.util.Logger.level
// (default INFO).
package oracle.spatial.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger
{
  private static final int FINEST = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4, FATAL = 5;
  private static final String[] NAMES = {"FINEST", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
  private static final List<PrintStream> streams = new CopyOnWriteArrayList<>();
  private static final int level =
    List.of(NAMES).indexOf(System.getProperty("oracle.spatial.util.Logger.level", "INFO").toUpperCase());

  private final String name;

  private Logger(String name)
  {
    this.name = name;
  }

  public static Logger getLogger(String name)
  {
    return new Logger(name);
  }

  public static void addGlobalOutputStream(PrintStream out)
  {
    streams.add(out);
  }

  public int getLevel()
  {
    return level;
  }

  public void finest(Object msg) { log(FINEST, msg, null); }
  public void debug(Object msg) { log(DEBUG, msg, null); }
  public void debug(Object msg, String cls, String method) { log(DEBUG, msg, cls + "." + method); }
  public void info(Object msg) { log(INFO, msg, null); }
  public void warn(Object msg) { log(WARN, msg, null); }
  public void error(Object msg) { log(ERROR, msg, null); }
  public void error(Object msg, String cls, String method) { log(ERROR, msg, cls + "." + method); }
  public void fatal(Object msg) { log(FATAL, msg, null); }

  private void log(int msgLevel, Object msg, String where)
  {
    if (msgLevel < level)
      return;
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " +
      NAMES[msgLevel] + " " + name + (where == null ? "" : " [" + where + "]") + ": " + msg;
    for (PrintStream out : streams.isEmpty() ? List.of(System.err) : streams)
    {
      out.println(line);
      if (msg instanceof Throwable)
        ((Throwable) msg).printStackTrace(out);
      out.flush();
    }
  }
}
