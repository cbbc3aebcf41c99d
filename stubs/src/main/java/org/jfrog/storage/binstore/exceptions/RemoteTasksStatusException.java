// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.exceptions;

import lombok.experimental.StandardException;

@StandardException
public class RemoteTasksStatusException extends RuntimeException {
}
