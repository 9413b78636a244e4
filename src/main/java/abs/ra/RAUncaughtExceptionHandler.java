package abs.ra;

/**
 * Implement the default UncaughtExceptionHandler. This will intercept any uncaught exceptions and
 * store them into the log table.
 */
public class RAUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  private final Thread.UncaughtExceptionHandler previousHandler =
      Thread.getDefaultUncaughtExceptionHandler();

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    RaLog.e("LAUncaughtExceptionHandler",
        "There was an uncaught exception int thread " + thread.getName() + " with message " +
            throwable.getMessage(), throwable);
    if (previousHandler != null && previousHandler != this) {
      previousHandler.uncaughtException(thread, throwable);
    }
  }

}
