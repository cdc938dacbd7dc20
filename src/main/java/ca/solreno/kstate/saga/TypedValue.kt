package ca.solreno.kstate.saga

import kotlin.reflect.KClass

/**
 * A typed value that can be either a string or a strongly-typed enum.
 *
 * This eliminates string-based type checking by preserving the enum class
 * information for later type-safe retrieval.
 */
sealed class TypedValue {
    /** The string representation (enum name or literal string). */
    abstract val stringValue: String

    /**
     * Enum value with its class for type-safe retrieval.
     *
     * @param E The enum type
     * @param value The enum value
     * @param enumClass The KClass of the enum (for type-safe retrieval)
     */
    data class EnumValue<E : Enum<E>>(
        val value: E,
        val enumClass: KClass<E>
    ) : TypedValue() {
        /**
         * Uses the constant's name, so an enum and a StringValue with the same text give the same
         * stringValue.
         */
        override val stringValue: String get() = value.name
    }

    /** String value directly provided by the user. */
    data class StringValue(val value: String) : TypedValue() {
        override val stringValue: String get() = value
    }

    /**
     * Attempt to retrieve the value as a specific enum type.
     *
     * Returns null if this is a string value or if the enum class doesn't match.
     */
    inline fun <reified E : Enum<E>> getAs(): E? = getAs(E::class)

    /** Attempt to retrieve the value as a specific enum type. */
    @PublishedApi
    internal fun <E : Enum<E>> getAs(kClass: KClass<E>): E? {
        return when (this) {
            is EnumValue<*> -> {
                // Classes must be equal, not related, so a value from one enum never comes back as
                // another enum type even if the names match.
                if (enumClass == kClass) {
                    // Generics are erased at runtime, so this cast is unchecked; the class
                    // equality above is what guarantees the value really is an E.
                    @Suppress("UNCHECKED_CAST")
                    value as E
                } else {
                    null
                }
            }
            is StringValue -> null
        }
    }

    /** Check if this is a specific enum type. */
    inline fun <reified E : Enum<E>> isType(): Boolean = isType(E::class)

    /** Check if this is a specific enum type. */
    @PublishedApi
    internal fun <E : Enum<E>> isType(kClass: KClass<E>): Boolean {
        // Same match rule as getAs, so isType is true exactly when getAs for that class returns
        // non-null.
        return this is EnumValue<*> && enumClass == kClass
    }

    /** Get as untyped enum if this is an enum value. */
    @PublishedApi
    internal fun enumValueOrNull(): Enum<*>? = when (this) {
        is EnumValue<*> -> value
        is StringValue -> null
    }

    companion object {
        /** Create a TypedValue from an enum. */
        inline fun <reified E : Enum<E>> fromEnum(value: E): TypedValue =
            EnumValue(value, E::class)

        /** Create a TypedValue from an enum with explicit class. */
        @PublishedApi
        internal fun <E : Enum<E>> fromEnum(value: E, kClass: KClass<E>): TypedValue =
            EnumValue(value, kClass)

        /** Create a TypedValue from a string. */
        fun fromString(value: String): TypedValue =
            StringValue(value)
    }
}
