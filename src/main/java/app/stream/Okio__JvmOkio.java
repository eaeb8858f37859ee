package app.stream;

final class Okio__JvmOkio {

  private Okio__JvmOkio() {
  }

  /**
   * Android reports a failed getsockname on closing a socket as an AssertionError wrapping the
   * cause.
   */
  static boolean isAndroidGetsocknameError(AssertionError e) {
    Throwable cause = e.getCause();
    return cause != null && cause.getMessage() != null
        && cause.getMessage().contains("getsockname failed");
  }
}
