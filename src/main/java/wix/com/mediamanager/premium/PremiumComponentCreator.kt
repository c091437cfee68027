/*
 * A native screen creator that keeps the base class's empty container view unchanged.
 */
package wix.com.mediamanager.premium

import wix.com.mediamanager.react_module.externalcomponents.creators.NativeScreenCreator

class PremiumComponentCreator : NativeScreenCreator()
