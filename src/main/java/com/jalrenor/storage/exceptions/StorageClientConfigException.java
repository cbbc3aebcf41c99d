/*
 * Unchecked exception; Lombok generates the standard message and cause constructors.
 */
package com.jalrenor.storage.exceptions;

import lombok.experimental.StandardException;

@StandardException
public class StorageClientConfigException extends RuntimeException {
}
