package com.fenbetia.wps;

import com.fenbetia.LookupRequest;
import com.fenbetia.ServiceResult;

/**
 * Resolves a node for a lookup request
 */
interface AddressResolver {

    ServiceResult<LookupCode, Integer> resolve(Node node, LookupRequest req)
            throws LookupException;
}
