// Stand-in for the generated model of the side of its target where a balloon goes.
package com.jetbrains.rd.ide.model

enum class BeBalloonPosition { below, above, atLeft, atRight }
