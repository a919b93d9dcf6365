/*
 * Holds one shared registry, SERVICES, that maps service classes to instances, and its init block
 * registers the default set on first access. register refuses a class that is already present
 * unless check is false, which registerTestServices uses to overwrite EnvService. get looks up the
 * exact class first and then falls back to an assignable instance. If none matches it throws
 * SetupException listing the registered keys. clear empties the map and resets initialized, after
 * which register() can rebuild the defaults.
 */
package de.bellezo.task.service

import de.bellezo.task.util.SetupException

class ServiceLocator private constructor() {

    var initialized = false
    /**
     * Set only by registerTestServices; clear does not reset it.
     */
    var testInitialized = false

    private val serviceMap: MutableMap<Class<out Service>, Service> = mutableMapOf()

    companion object {
        val SERVICES = ServiceLocator()
    }

    init {
        register()
    }

    inline fun <reified T : Service> register(serviceInstance: T): T {
        return register(T::class.java, serviceInstance)
    }

    inline fun <reified T : Service> get(): T {
        return get(T::class.java)
    }

    fun <T : Service> register(serviceClass: Class<T>, serviceInstance: T, check: Boolean = true): T {
        if (check && serviceMap.containsKey(serviceClass)) {
            throw SetupException("Service of type ${serviceClass.name} is already registered. ${debug()}")
        }
        serviceMap[serviceClass] = serviceInstance

        return serviceInstance
    }

    operator fun <T : Service> get(serviceClass: Class<T>): T {

        // Try to get service from map, otherwise the first registered instance of a subtype
        var service = serviceMap[serviceClass] ?: serviceMap.values.firstOrNull { serviceClass.isAssignableFrom(it.javaClass) }

        // Throws exception if not found
        service = service as? T
            ?: throw SetupException("Service of type ${serviceClass.name} not found. ${debug()}")

        return service
    }

    private fun debug(post: String = ""): String {
        val initStr = if (!this.initialized) "is NOT" else "is"
        return "Service $initStr initialized, Registered: ${serviceMap.keys.map { it.simpleName }}${post}"
    }

    fun clear() {
        initialized = false
        serviceMap.clear()
    }

    /**
     * Every call uses check = true, so calling this again without clear() throws on the first
     * service.
     */
    fun register() {
        initialized = true
        register(PrintService::class.java, PrintService())
        register(EnvService::class.java, EnvService(true))
        register(StaticFileService::class.java, StaticFileService())
        register(ExecutorService::class.java, ExecutorService())
        register(EncryptionService::class.java, EncryptionService())
        register(FileService::class.java, FileService())
    }

    fun registerTestServices() {
        testInitialized = true
        // Replaces the default EnvService with one that reads system properties instead of the environment.
        SERVICES.register(EnvService::class.java, EnvService(useEnvVars = false), false)
    }
}
