package com.jalrenor.storage;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

/**
 * Storage Client utilities.
 */
@UtilityClass
public class ClientUtils {

    /**
     * Encapsulate client supplied headers.
     * Headers whose name starts with 'X-' (any case) are kept as is,
     * all other headers are renamed to 'X-Original-' followed by their name.
     * Entries with a null key or value are dropped.
     *
     * @param headers supplied key value pairs
     * @return new Map that contains the kept and renamed headers
     */
    @Nonnull
    public static Map<String, String> buildHeaderForService(@Nullable Map<String, String> headers) {
        // Empty or null input gives an empty map. Duplicate result keys make toMap throw
        // IllegalStateException, e.g. "Accept" and "X-Original-Accept" both map to
        // "X-Original-Accept".
        return Optional.ofNullable(headers).orElse(Map.of()).entrySet().stream()
                .filter(e -> !Objects.isNull(e.getKey()) && !Objects.isNull(e.getValue()))
                .collect(Collectors.toMap(e -> e.getKey().regionMatches(true, 0, "x-", 0, 2)
                        ? e.getKey() : "X-Original-" + e.getKey(), Map.Entry::getValue));
    }
}
