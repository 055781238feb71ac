/*
 * Wraps an SLF4J logger so that each level method checks a per-instance switch and the backing
 * logger's level before building any text. It then forwards the message with its arguments
 * rendered as key/value pairs. The one-letter methods only delegate to the full-named ones.
 * buildLogMessage walks the vararg array two items at a time, and append expands arrays and lists
 * into one entry per element. Null and boxed primitive values are written bare, while every other
 * value is wrapped in double quotes.
 */
package com.telbevan.iot.library.log

import java.util.Arrays

import org.slf4j.LoggerFactory

class Logger constructor(private val logger: org.slf4j.Logger) {
    val name: String
        get() = logger.name

    constructor(clazz: Class<*>) : this(LoggerFactory.getLogger(clazz))
    constructor(loggerName: String) : this(LoggerFactory.getLogger(loggerName))

    /**
     * Tested before the level check on every call, so setting it to false silences this instance
     * at all levels, including the throwable variants.
     */
    var enabled = true
    fun trace(message: String, vararg arguments: Any?) {
        // Both checks run before buildLogMessage, so no string is assembled for a message that
        // would be dropped.
        if (!enabled) return
        if (!logger.isTraceEnabled) return
        logger.trace(buildLogMessage(message, arguments))
    }

    fun trace(message: String, t: Throwable, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isTraceEnabled) return
        logger.trace(buildLogMessage(message, arguments), t)
    }

    fun t(message: String, vararg arguments: Any?) {
        // The spread is required: passing the array without it would make it a single argument,
        // giving a count of 1, which is odd and would trigger the assembly-failure report.
        trace(message, *arguments)
    }

    fun t(message: String, t: Throwable, vararg arguments: Any?) {
        trace(message, t, *arguments)
    }

    fun debug(message: String, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isDebugEnabled) return
        logger.debug(buildLogMessage(message, arguments))
    }

    fun debug(message: String, t: Throwable, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isDebugEnabled) return
        logger.debug(buildLogMessage(message, arguments), t)
    }

    fun d(message: String, vararg arguments: Any?) {
        debug(message, *arguments)
    }

    fun d(message: String, t: Throwable, vararg arguments: Any?) {
        debug(message, t, *arguments)
    }

    fun info(message: String, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isInfoEnabled) return
        logger.info(buildLogMessage(message, arguments))
    }

    fun info(message: String, t: Throwable, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isInfoEnabled) return
        logger.info(buildLogMessage(message, arguments), t)
    }

    fun i(message: String, vararg arguments: Any?) {
        info(message, *arguments)
    }

    fun i(message: String, t: Throwable, vararg arguments: Any?) {
        info(message, t, *arguments)
    }

    fun warn(message: String, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isWarnEnabled) return
        logger.warn(buildLogMessage(message, arguments))
    }

    fun warn(message: String, t: Throwable, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isWarnEnabled) return
        logger.warn(buildLogMessage(message, arguments), t)
    }

    fun w(message: String, vararg arguments: Any?) {
        warn(message, *arguments)
    }

    fun w(message: String, t: Throwable, vararg arguments: Any?) {
        warn(message, t, *arguments)
    }

    fun error(message: String, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isErrorEnabled) return
        logger.error(buildLogMessage(message, arguments))
    }

    fun error(message: String, t: Throwable, vararg arguments: Any?) {
        if (!enabled) return
        if (!logger.isErrorEnabled) return
        logger.error(buildLogMessage(message, arguments), t)
    }

    fun e(message: String, vararg arguments: Any?) {
        error(message, *arguments)
    }

    fun e(message: String, t: Throwable, vararg arguments: Any?) {
        error(message, t, *arguments)
    }

    /**
     * Reports through SLF4J's own {} placeholders rather than buildLogMessage, so an odd argument
     * list cannot fail again while being reported.
     */
    private fun logMessageAssemblyFailure(message: String?, vararg arguments: Any?) {
        logger.error(
            "Failed to assemble log message for logger {}! Arguments must be declared in pairs! message={}, arguments={}",
            name,
            message,
            Arrays.toString(arguments)
        )
    }

    // Arguments are read as key/value pairs and appended as "key=value".
    protected fun buildLogMessage(message: String, arguments: Array<out Any?>): String {
        // The message is always kept as the prefix, whether or not pairs follow.
        val builder = StringBuilder(message)
        if (arguments.size == 0) {
            return builder.toString()
        }
        // An odd count cannot be paired: the failure is logged and the message goes out bare.
        if (arguments.size % 2 != 0) {
            logMessageAssemblyFailure(message, *arguments)
            return builder.toString()
        }
        // For example, ("Started", "port", 8080, "host", "a") produces Started [ port=8080,
        // host="a" ].
        builder.append(" [ ")
        var i = 0
        while (i < arguments.size) {
            append(builder, arguments[i], arguments[i + 1])
            // The separator goes only between pairs, never after the last one.
            if (i + 2 < arguments.size) builder.append(", ")
            i += 2
        }
        builder.append(" ]")
        return builder.toString()
    }

    /**
     * Each element becomes its own entry under the shared key, so key "id" with [1, 2] gives id=1,
     * id=2, and an empty list appends nothing.
     */
    private fun appendList(sb: StringBuilder, key: Any?, list: List<*>) {
        var i = 0
        val size = list.size
        while (i < size) {
            append(sb, key, list[i])
            if (i + 1 < list.size) sb.append(", ")
            ++i
        }
    }

    private fun append(sb: StringBuilder, key: Any?, value: Any?) {
        // Elements go back through append, so an array nested inside a list is flattened under the
        // same key.
        if (value is Array<*>) {
            val list: List<*> = Arrays.asList(*value)
            appendList(sb, key, list)
        } else if (value is List<*>) {
            appendList(sb, key, value)
        } else {
            sb.append(key)
            sb.append('=')
            // Non-wrapper values such as strings are quoted around their toString output, so "a"
            // prints as "a" with its quotes.
            if (!isPrimitive(value)) {
                sb.append('"')
                sb.append(value)
                sb.append('"')
            } else {
                sb.append(value)
            }
        }
    }

    private fun isPrimitive(o: Any?): Boolean {
        // Vararg values arrive boxed, so an Int is a java.lang.Integer here and matches
        // Int::class.javaObjectType exactly, while null counts as primitive and prints as null.
        return o == null || JAVA_WRAPPER_TYPES.contains(o.javaClass)
    }

    companion object {
        /**
         * An anonymous ArrayList subclass filled in its init block, holding nine classes that are
         * searched linearly on each non-null value.
         */
        private val JAVA_WRAPPER_TYPES: ArrayList<Class<*>> =
            object : ArrayList<Class<*>>() {
                init {
                    add(Boolean::class.javaObjectType)
                    add(Byte::class.javaObjectType)
                    add(Char::class.javaObjectType)
                    add(Double::class.javaObjectType)
                    add(Float::class.javaObjectType)
                    add(Int::class.javaObjectType)
                    add(Long::class.javaObjectType)
                    add(Short::class.javaObjectType)
                    add(Void::class.java)
                }
            }
    }
}
