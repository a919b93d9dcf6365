package de.bellezo.task.node

import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Interface for all the different node implementations.
 */
interface NodeRunner {

    /**
     * Implementation of the functionality.
     *
     * @return `null` for no error;
     *         otherwise the string with the ausotput on the console
     */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun run(): String?

    /**
     * Function which will be called at the end of the application. The function can be used e.g. to save information.
     */
    fun done()
}
