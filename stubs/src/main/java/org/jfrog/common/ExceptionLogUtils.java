// Stand-in for the maker's common library (not served): called members only.
package org.jfrog.common;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;

@UtilityClass
public class ExceptionLogUtils {

    /**
     * Logs the stack trace at debug level when it is enabled, otherwise only the message at error level.
     */
    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }
}
