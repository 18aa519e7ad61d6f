/*
 * Runs the system ping command and returns its standard output as one string, or "N/A" if starting
 * or reading the process throws IOException.
 */
package ca.norvatro.gsfmobile

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class PingUtil {
    fun execute(address: String, options: String): String {
        try {
            val command = mutableListOf("ping")
            // Options are split on whitespace and blanks are dropped, so "  -c 3 " gives ["-c",
            // "3"] and "" adds nothing.
            command.addAll(options.split(Regex("\\s+")).filter { it.isNotEmpty() })
            // "--" ends option parsing, so an address that begins with "-" is treated as the
            // target.
            command.add("--")
            command.add(address)
            val process = Runtime.getRuntime().exec(command.toTypedArray())

            // readText blocks until the process closes stdout. Stderr and the exit code are not
            // read.
            BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { it.readText() }.also {
                return it
            }
        } catch (ex: IOException) {
            Log.e("PingUtility", "An error occurred while performing a ping", ex)

            return "N/A"
        }
    }
}
