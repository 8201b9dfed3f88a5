package com.fenbetia.wps;

import com.fenbetia.LocationInput;
import com.fenbetia.LocationSample;
import com.fenbetia.LocationSnapshot;
import com.fenbetia.Pair;
import com.fenbetia.QueryTarget;

public interface QueryHandler
{
    /**
     * Fetches a query result for the given target.
     *
     * @param p Query target.
     * @param params Query parameters.
     * @throws WpsException Thrown on error.
     * @return Query result.
     */
    QueryResult fetchRecord(QueryTarget p, final QueryParameters params)
        throws WpsException;

    /**
     * Fetches a query result for the given target together with a result code.
     *
     * @param p Query target.
     * @param params Query parameters.
     * @throws WpsException Thrown on error.
     * @return Pair of query result and result code.
     */
    Pair<QueryResult, Integer> fetchRecordWithCode(QueryTarget p, final QueryParameters params)
        throws WpsException;

    /**
     * Alternative fetch of a query result for the given target.
     *
     * @param p Query target.
     * @param params Query parameters.
     * @throws WpsException Thrown on error.
     * @return Query result.
     */
    QueryResult fetchRecordAlt(QueryTarget p, final QueryParameters params)
        throws WpsException;

    ResolveResult resolveFromInput(LocationInput input, final QueryParameters params)
        throws WpsException;

    ResolveResult resolveFromSnapshot(LocationSnapshot snapshot, final QueryParameters params)
        throws WpsException;

    ResolveResult resolveFromSample(LocationSample sample, final QueryParameters params)
        throws WpsException;
}
