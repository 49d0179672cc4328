/*
 * Converts driver-side exceptions into java.sql exceptions and also manages SQLWarning chains and
 * proxy unwrapping. toSqlException walks the cause chain and uses server error details mapped by
 * convertServerError when they are available, falling back to a generic HY000 exception. It then
 * attaches a next exception taken from the original or from the static handler set by
 * setErrorHandler.
 */
package VelroRia;

import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.List;

public class SqlExceptions
{
  private static SqlErrorHandler errorHandler;

  public static void setErrorHandler(SqlErrorHandler handler)
  {
    errorHandler = handler;
  }

  /**
   * Appends one SQLWarning per message to the tail of the chain and returns its head; with a null
   * root the first new warning becomes the head, and null or empty messages return the root
   * unchanged.
   */
  public static SQLWarning appendWarnings(SQLWarning rootWarning, List<WarningMessage> messages)
  {
    SQLWarning finalWarning = rootWarning;
    SQLWarning lastWarning = rootWarning;

    while (lastWarning != null)
    {
      SQLWarning innerWarning = lastWarning.getNextWarning();
      if (innerWarning == null) {
        break;
      }
      lastWarning = innerWarning;
    }

    if (messages != null)
    {
      for (int i = 0; i < messages.size(); i++) {
        WarningMessage message = messages.get(i);

        SQLWarning warning = new SQLWarning(message.getMessage(), message.getSqlState(), message.getVendorCode(), message.getException());

        if (lastWarning != null)
        {
          lastWarning.setNextWarning(warning);
        }
        else {
          finalWarning = warning;
        }

        lastWarning = warning;
      }
    }

    return finalWarning;
  }

  public static String formatConnectionUrl(String connectionUrl) throws SQLException
  {
    String htpUrl = ResourceStrings.current.get(ResourceId.JdbcDbUrlPattern, "${Server}:${Port}/${Database}");

    // The pattern, by default "${Server}:${Port}/${Database}", is lowercased before it is applied
    // to the URL.
    return StringUtil.applyPattern(connectionUrl, htpUrl.toLowerCase());
  }

  private static SQLException convertServerError(WrappedException htpException, ErrorInfo detail)
  {
    SQLException exception = null;

    SqlErrorMapping mapping = ExceptionUtil.mapError(detail, htpException);

    if (mapping == null) {
      return null;
    }

    // Categories 7 and 2 become SQLNonTransientException, 8 becomes SQLDataException, 1 becomes
    // SQLClientInfoException with an empty property map, and 9 and 10 become plain SQLException;
    // any other category returns null, so the caller tries the next ErrorInfo.
    switch (mapping.category) {
    case 7:
      exception = new SQLNonTransientException(mapping.message, mapping.sqlState, mapping.vendorCode, htpException);
      break;
    case 2:
      exception = new SQLNonTransientException(mapping.message, mapping.sqlState, mapping.vendorCode, htpException);
      break;
    case 8:
      exception = new SQLDataException(mapping.message, mapping.sqlState, mapping.vendorCode, htpException);
      break;
    case 1:
      exception = new SQLClientInfoException(mapping.message, mapping.sqlState, mapping.vendorCode, new HashMap(), htpException);
      break;
    case 9:
    case 10:
      exception = new SQLException(mapping.message, mapping.sqlState, mapping.vendorCode, htpException);
    }

    return exception;
  }

  public static SQLException toSqlException(Exception exception)
  {
    if (exception == null) {
      return null;
    }

    SQLException sqlException = null;

    int errorCode = 0;
    SQLException nextException = null;
    WrappedException httpException = null;

    // Each WrappedException or QueryException further down the chain overwrites errorCode, so the
    // deepest one wins unless the loop stops early at a mapped ErrorInfo or at an
    // SqlExceptionHolder.
    for (Throwable error = exception; error != null; error = error.getCause()) {
      if ((error instanceof WrappedException))
      {
        httpException = (WrappedException)error;

        errorCode = httpException.getErrorCode();
        for (ErrorInfo info : httpException.getErrors()) {
          sqlException = convertServerError(httpException, info);
          if (sqlException != null) {
            break;
          }
        }

        if (sqlException != null)
          break;
      }
      else {
        if ((error instanceof SqlExceptionHolder)) {
          sqlException = ((SqlExceptionHolder)error).getSqlException();
          break;
        }if ((error instanceof QueryException))
        {
          try
          {
            errorCode = StringUtil.parseInt(((QueryException)error).getCode(), 0);
          }
          catch (QueryException ignore)
          {
          }
        }
      }
    }

    // Also reached when an SqlExceptionHolder holds null; the fallback keeps an SQLException's own
    // message and next exception, and uses toString for anything else.
    if (sqlException == null)
    {
      String errorMessage;
      if ((exception instanceof SQLException)) {
        SQLException sqlex = (SQLException)exception;
        errorMessage = sqlex.getMessage();
        if (sqlex.getNextException() != null)
          nextException = sqlex.getNextException();
      }
      else
      {
        errorMessage = exception.toString();
      }

      sqlException = createSqlExceptionWithCode(errorMessage, errorCode);
    }

    // The handler is consulted only when a WrappedException was seen and the original carried no
    // next exception.
    if ((errorHandler != null) && (httpException != null) && (nextException == null)) {
      nextException = errorHandler.createNextException(httpException);
    }

    if (nextException != null) {
      sqlException.setNextException(nextException);
    }

    return sqlException;
  }

  public static SQLException createSqlException(String message)
  {
    return createSqlExceptionWithCode(message, 0);
  }

  public static SQLException createSqlExceptionWithCode(String message, int code) {
    // HY000 is the generic SQLSTATE for errors that have no more specific class.
    return new SQLException(message, "HY000", code);
  }

  /**
   * The cast is unchecked, and a JdbcProxy yields its implementation instead of itself.
   */
  public static <T> T unwrap(Object object) {
    if (object == null) {
      return null;
    }
    if ((object instanceof JdbcProxy)) {
      return ((JdbcProxy)object).getImpl();
    }
    return (T)object;
  }

  /**
   * A direct instance check comes before the proxy is asked.
   */
  public static boolean isWrapperFor(Object object, Class<?> iface) {
    if (object == null) {
      return false;
    }
    if (iface.isInstance(object)) {
      return true;
    }
    if ((object instanceof JdbcProxy)) {
      return ((JdbcProxy)object).isProxyFor(iface);
    }
    return false;
  }
}
