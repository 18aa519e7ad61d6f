package ca.norvatro.gsfmobile.handler.Functions.Coordinates

class MesureConvertions {
    companion object {
        /**
         * Truncates each part instead of rounding. Example: -73.1234 as "longitude" gives 73°7'24"
         * followed by the ouest letter.
         */
        fun convertToDMS(coordinate: Double, type: String, ouest: String): String {
            // Convertir en valeur positive avant de traiter
            val coord = Math.abs(coordinate)

            val degrees = coord.toInt()
            val minutes = ((coord - degrees) * 60).toInt()
            val seconds = ((((coord - degrees) * 60) - minutes) * 60).toInt()

            // Détermine si c'est Nord/Sud ou Est/Ouest selon le signe de la coordonnée d'origine
            val direction = when (type) {
                "latitude" -> if (coordinate >= 0) "N" else "S"
                "longitude" -> if (coordinate >= 0) "E" else ouest
                else -> ""
            }
            return "%d°%d'%d\" %s".format(degrees, minutes, seconds, direction)
        }
    }
}
