// Stand-in for the platform's base class of services that own a lifetime.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
