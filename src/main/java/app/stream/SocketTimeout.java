/*
 * Socket-specific timeout that reports timeouts as SocketTimeoutException and reacts to one by
 * closing the wrapped socket. Close failures are logged rather than thrown.
 */
package app.stream;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SocketTimeout extends AsyncTimeout {
   private final Socket socket;
   private final Logger logger;

   public SocketTimeout(Socket socket) {
      super();
      this.socket = socket;
      this.logger = Logger.getLogger("okio.Okio");
   }

   @Override
   protected IOException newTimeoutException(IOException cause) {
      // The message is always "timeout"; the cause is chained only when one is given, so the
      // original failure stays in the stack trace.
      SocketTimeoutException ioe = new SocketTimeoutException("timeout");
      if(cause != null) {
         ioe.initCause(cause);
      }

      return ioe;
   }

   @Override
   protected void closeTimedOutSocket() {
      try {
         // Any Exception from close is logged at WARNING and swallowed, so a failed close does not
         // reach the caller.
         this.socket.close();
      } catch (Exception e) {
         this.logger.log(Level.WARNING, "Failed to close timed out socket " + this.socket, e);
      } catch (AssertionError e) {
         // Only the known Android getsockname failure is swallowed and logged
         if(!Okio__JvmOkio.isAndroidGetsocknameError(e)) {
            throw e;
         }

         this.logger.log(Level.WARNING, "Failed to close timed out socket " + this.socket, e);
      }

   }
}
