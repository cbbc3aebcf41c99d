package com.jalrenor.storage.api;

import javax.annotation.Nullable;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;

/**
 * Filestore-level operations: lookup of an existing element, and a prune session whose request may
 * be null.
 */
public interface BinariesFilestoreAPI {

    /**
     * Searches the filestore for the given binary.
     *
     * @param binaryElement    the binary to search for
     * @param restore          whether to restore the binary when found
     * @return Matching {@link BinaryElement}.
     */
    BinaryElement searchInFilestore(BinaryElement binaryElement, boolean restore);

    /**
     * Run mark and sweep session
     *
     * @param request mark and sweep parameters
     * @return mark and sweep report
     */
    PruneStatusReport prune(@Nullable PruneRequestModel request);
}
