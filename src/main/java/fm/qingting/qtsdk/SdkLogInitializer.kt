/*
 * Initializes the logging module with an encryptor and a committer that share one byte key, and
 * gives the committer a user agent ending in the system http.agent property.
 */
package fm.qingting.qtsdk

import android.content.Context
import fm.qingting.log.DefaultFunctions
import fm.qingting.log.LogModule

object SdkLogInitializer {
    fun initLogging(context: Context) {
        // The encryptor and committer get these same bytes, so changing them affects both.
        val key = "e:0Plv1sJ2/Q#TlR".toByteArray()

        // If http.agent is unset, getProperty returns null and the template inserts the text
        // "null".
        val userAgentSuffix =
            "Android-QingtingFM QT-ANDROID-OPENSDK/special-1.0.1.13 fm.qingting.qtsdk ${System.getProperty("http.agent")}"
        LogModule.init(
            DefaultFunctions.getDefaultLogEncrytor(key),
            DefaultFunctions.getDefaultCommitter(
                key,
                DefaultCommitterSource.instance,
                userAgentSuffix
            ),
        )
    }
}
