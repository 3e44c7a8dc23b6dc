// Stand-in for the generated model of a client's request about the navigation bar.
package com.jetbrains.rd.ide.model

class RdNavigationBarRequest
