/*
 * Supplies the vault path, the editor and calculator commands, the password and the debug and
 * simulation flags. These are read from environment variables, or from JVM system properties when
 * useEnvVars is false. Each value is fetched lazily on first access and then cached, so a missing
 * required value fails only when that property is first read, not at construction.
 */
package de.bellezo.task.service

import de.bellezo.task.util.SetupException

class EnvService(private val useEnvVars: Boolean = true) : Service {
    companion object {
        const val VAULT = "ENV_VAULT"
        const val EDITOR = "ENV_EDITOR"
        const val CALCULATOR = "ENV_CALCULATOR"
        const val PASSWORD = "ENV_PWD"
        const val DEBUG = "ENV_DEBUG"
        const val SIMULATION = "ENV_SIMULATION"
    }

    private val _root: String by lazy { getEnv(VAULT) }
    private val _editor: String by lazy { getEnv(EDITOR) }
    private val _calculator: String by lazy { getEnv(CALCULATOR) }
    private val _password: String by lazy { getEnv(PASSWORD) }
    private val _isDebug: String? by lazy { getOptionalEnv(DEBUG) }
    private val _isSimulation: String? by lazy { getOptionalEnv(SIMULATION) }

    val root: String get() = _root

    val editor: String get() = _editor

    val calculator: String get() = _calculator

    val password: String get() = _password

    /**
     * Only the text "true", in any letter case, gives true; an absent or other value gives false.
     */
    val isDebug: Boolean get() = _isDebug?.toBoolean() ?: false

    val isSimulation: Boolean get() = _isSimulation?.toBoolean() ?: false

    private fun getEnv(key: String): String {
        val value = if (useEnvVars) System.getenv(key) else System.getProperty(key)
        if (value.isNullOrEmpty()) {
            val mode = if (useEnvVars) "environment" else "system"
            throw SetupException("Missing $mode variable: $key")
        }
        return value
    }

    private fun getOptionalEnv(key: String): String? {
        return if (useEnvVars) System.getenv(key) else System.getProperty(key)
    }
}
