// Stand-in for the generated model of an action timestamp that names a port suggestion.
package com.jetbrains.codeWithMe.model

import java.util.UUID

class SuggestionTimestampModel(val suggestionId: UUID)
