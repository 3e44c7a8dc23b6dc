// Stand-in for the rd platform's scope of the changes that a client's request makes.
package com.jetbrains.rd.ide.requests

class ChangeScope
