/*
 * Stand-in for the DDConnectionBroker connection pool, which no registry serves.
 * DistributedIndex only declares a field of this type and leaves it null.
 */
package com.devdaily.opensource.database;

public class DDConnectionBroker {
}
