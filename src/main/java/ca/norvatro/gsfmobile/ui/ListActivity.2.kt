package ca.norvatro.gsfmobile.ui

fun extractName(item: String): String {
    val pattern = setOf("operateur", "type_travail", "chantier")

    for (pat in pattern) {
        if (item.contains(pat)) {
            var result = item
            pattern.forEach { pattern ->
                result = result.replace(pattern, "")
            }
            // Removes every key, then drops empty pieces: "chantier__a_b" gives "a_b".
            return result.split("_").filter { it.isNotEmpty() }.joinToString("_")
        }
    }
    return ""
}
