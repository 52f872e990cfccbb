package io.dcloud.animation

/** CSS white-space processing of a text before layout. */
object WhiteSpaceUtil {
    private val SPACES = Regex("[ \\t\\f\\r]+")
    private val ALL_WHITE = Regex("[ \\t\\n\\f\\r]+")
    private val AROUND_NEWLINE = Regex(" ?\\n ?")

    /**
     * "normal" and "nowrap" collapse every run of white space, line breaks included, into one
     * space; "pre-line" collapses runs of spaces and tabs but keeps line breaks (dropping the
     * spaces beside them). Other modes keep the text as it is.
     */
    fun transform(whiteSpace: String, text: String): String = when (whiteSpace) {
        "normal", "nowrap" -> text.replace(ALL_WHITE, " ")
        "pre-line" -> text.replace(SPACES, " ").replace(AROUND_NEWLINE, "\n")
        else -> text
    }
}
