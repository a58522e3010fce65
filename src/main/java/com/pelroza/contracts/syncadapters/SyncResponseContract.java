/*
 * Inherits every transport key unchanged, for response payloads.
 */
package com.pelroza.contracts.syncadapters;

public class SyncResponseContract extends SyncTransportContract{
}
