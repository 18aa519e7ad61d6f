package mil.nga.geopackage.symbology

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Json parsing
 */
class JsonParser {

    companion object {
        /**
         * Shared Json parser
         */
        private val _jsonParser = Json {
            // Keys in the json with no matching property are skipped rather than failing the
            // parse.
            ignoreUnknownKeys = true

            serializersModule = SerializersModule {
                // A LineSymbol value whose type discriminator is missing or unrecognized decodes as a
                // SimpleLineSymbol.
                polymorphicDefaultDeserializer(LineSymbol::class) {
                    SimpleLineSymbol.serializer()
                }
            }
        }

        /**
         * Parses the renderer json
         *
         * @param rendererJson renderer json
         * @return Renderer, or null if the json is empty
         */
        @Throws(SerializationException::class)
        fun parseRenderer(rendererJson: String): Renderer? {
            // Only an exactly empty string yields null; whitespace or malformed json reaches the
            // decoder and throws.
            return if (rendererJson.isEmpty()) null
            else _jsonParser.decodeFromString<Renderer>(rendererJson)
        }

        /**
         * Parses the labeling json
         *
         * @param labelingJson labeling json
         * @return Labeling, or null if the json is empty
         */
        @Throws(SerializationException::class)
        fun parseLabeling(labelingJson: String): Labeling? {
            return if (labelingJson.isEmpty()) null
            else _jsonParser.decodeFromString<Labeling>(labelingJson)
        }

    }

}
