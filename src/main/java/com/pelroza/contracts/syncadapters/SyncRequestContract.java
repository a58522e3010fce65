package com.pelroza.contracts.syncadapters;

/**
 * This contract conforms to the request format required by the server.
 */
public class SyncRequestContract extends  SyncTransportContract{
}
