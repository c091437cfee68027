/*
 * An empty class with no state, constructor parameters or methods.
 */
package wix.com.mediamanager.core.resource

class StringProviderImpl
