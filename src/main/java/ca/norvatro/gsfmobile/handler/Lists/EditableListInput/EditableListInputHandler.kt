/*
 * Recognises list files by a .list extension and a known name prefix, sorts them into event,
 * operator and worksite kinds, and strips the prefix to leave the rest of the name. Each kind's
 * prefixes sit in their own array, and SUPPORTED_FILE_PREFIXES joins them all.
 */
package ca.norvatro.gsfmobile.handler.Lists.EditableListInput

import java.io.File

class EditableListInputHandler {
    companion object {
        private val EXTENSION = "list"
        private val TYPE_TRAVAIL_FILE_PREFIX = "type_travail_"
        private val EVENT_FILE_PREFIX = "event_"
        private val OPERATEUR_FILE_PREFIX = "operateur_"
        private val OPERATOR_FILE_PREFIX = "operator_"
        private val CHANTIER_FILE_PREFIX = "chantier_"
        private val WORKSITE_FILE_PREFIX = "worksite_"

        enum class ListType {
            Event,
            Operator,
            Worksite
        }

        private val EVENT_FILE_PREFIXES: Array<String> = arrayOf(
            TYPE_TRAVAIL_FILE_PREFIX,
            EVENT_FILE_PREFIX,
            )
        private val OPERATOR_FILE_PREFIXES: Array<String> = arrayOf(
            OPERATOR_FILE_PREFIX,
            OPERATEUR_FILE_PREFIX
        )
        private val WORKSITE_FILE_PREFIXES: Array<String> = arrayOf(
            CHANTIER_FILE_PREFIX,
            WORKSITE_FILE_PREFIX
        )
        /**
         * Must stay below the arrays it spreads, because companion properties initialise from top
         * to bottom.
         */
        private val SUPPORTED_FILE_PREFIXES: Array<String> = arrayOf(
            *EVENT_FILE_PREFIXES,
            *OPERATOR_FILE_PREFIXES,
            *WORKSITE_FILE_PREFIXES
        )


        /**
         * Case is ignored in both checks: "EVENT_a.LIST" passes, "event_a.txt" fails on its
         * extension, and "event_.list" passes with nothing after the prefix.
         */
        fun isFileCompatible(file: File): Boolean {
            if (!file.extension.equals(EXTENSION, ignoreCase = true))
                return false
            for (pref in SUPPORTED_FILE_PREFIXES)
                if (file.nameWithoutExtension.startsWith(pref, ignoreCase = true))
                    return true
            return false
        }

        /**
         * Checks the full name, extension included, so any extension is accepted: "chantier_b.txt"
         * counts as Worksite here although isFileCompatible rejects it.
         */
        fun isFileOfType(file: File, type: ListType): Boolean {
            return when (type) {
                ListType.Event -> {
                    for (pref in EVENT_FILE_PREFIXES) {
                        if (file.name.startsWith(pref, true))
                            return true
                    }
                    false
                }
                ListType.Operator -> {
                    for (pref in OPERATOR_FILE_PREFIXES) {
                        if (file.name.startsWith(pref, true))
                            return true
                    }
                    false
                }
                ListType.Worksite -> {
                    for (pref in WORKSITE_FILE_PREFIXES) {
                        if (file.name.startsWith(pref, true))
                            return true
                    }
                    false
                }
            }
        }

        /**
         * Cuts the first matching prefix off the name without extension and keeps the case of the
         * rest: "Operateur_EquipeA.list" gives "EquipeA". Throws UnsupportedOperationException
         * when no prefix matches, so files that isFileCompatible accepts never throw.
         */
        fun getFileNameWithoutPrefixAndExtension(file: File): String {
            val originalName = file.nameWithoutExtension

            for (pref in SUPPORTED_FILE_PREFIXES) {
                if (originalName.startsWith(pref, ignoreCase = true)) {
                    return originalName.substring(pref.length)
                }
            }
            throw UnsupportedOperationException()
        }

        /**
         * Reads the whole file and splits its text on "|", then tests the name against the event,
         * operator and worksite groups in that order, returning at the first match or after all
         * three.
         */
        fun importFile(file: File) {
            val lines = file.readText().split("|")

            for (pref in EVENT_FILE_PREFIXES) {
                if (file.name.startsWith(pref, true)) {
                    return
                }
            }
            for (pref in OPERATOR_FILE_PREFIXES) {
                if (file.name.startsWith(pref, true)) {
                    return
                }
            }
            for (pref in WORKSITE_FILE_PREFIXES) {
                if (file.name.startsWith(pref, true)) {
                    return
                }
            }
        }
    }
}
