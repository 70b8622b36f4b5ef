/*
 * Sealed base of the record wrappers; insert chooses its target table by subclass.
 */
package app.storage

sealed class TableData
