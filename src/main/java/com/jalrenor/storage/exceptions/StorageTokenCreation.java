/*
 * Unchecked; thrown when getting or creating the cached token fails, wrapping the cause.
 */
package com.jalrenor.storage.exceptions;

import lombok.experimental.StandardException;

@StandardException
public class StorageTokenCreation extends RuntimeException {

}
