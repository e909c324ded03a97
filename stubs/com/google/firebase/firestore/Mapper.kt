// Stand-in for Google's Firebase Firestore Android SDK (com.google.firebase.firestore), which no registry here serves.
// Value mapping (objects <-> stored maps) and Firestore's cross-type value ordering.
package com.google.firebase.firestore

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.math.BigDecimal

internal object Mapper {

    /** A document's data: a Map as it is (values converted), any other object through its bean properties. */
    fun encodeDocument(data: Any): Map<String, Any?> = when (data) {
        is Map<*, *> -> encodeMap(data)
        is Boolean, is Number, is String, is Collection<*>, is Array<*>, is GeoPoint, is DocumentReference, is Enum<*> ->
            throw IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: ${data.javaClass.name}")
        else -> encodeBean(data)
    }

    /**
     * Short and Byte values are widened to Long and arrays become lists, whereas Firestore's
     * mapper rejects both. A java.util.Date falls through to encodeBean and is stored as a map of
     * its getters; Firestore stores it as a timestamp.
     */
    fun encode(value: Any?): Any? = when (value) {
        null, is Boolean, is String, is Long, is Double, is GeoPoint, is DocumentReference -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Enum<*> -> value.name
        is Map<*, *> -> encodeMap(value)
        is Collection<*> -> value.map { encode(it) }
        is Array<*> -> value.map { encode(it) }
        is Number, is Char -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
        else -> encodeBean(value)
    }

    private fun encodeMap(map: Map<*, *>): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in map) {
            require(k is String) { "Map keys must be Strings, found ${k?.javaClass?.name}" }
            out[k] = encode(v)
        }
        return out
    }

    private fun encodeBean(obj: Any): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (m in obj.javaClass.methods) {
            if (Modifier.isStatic(m.modifiers) || m.parameterCount != 0 || m.isBridge || m.isSynthetic) continue
            if (m.declaringClass == Any::class.java || m.returnType == Void.TYPE) continue
            val n = m.name
            val prop = when {
                n.startsWith("get") && n.length > 3 -> n.substring(3)
                n.startsWith("is") && n.length > 2 &&
                    (m.returnType == java.lang.Boolean.TYPE || m.returnType == java.lang.Boolean::class.java) -> n.substring(2)
                else -> continue
            }
            out[decapitalize(prop)] = encode(call(m, obj))
        }
        for (f in obj.javaClass.fields) {
            if (!Modifier.isStatic(f.modifiers)) out[f.name] = encode(f.get(obj))
        }
        return out
    }

    /** A new instance through the no-arg constructor, filled through its public setters (and public fields). */
    fun <T> decode(data: Map<String, Any?>, cls: Class<T>): T {
        val ctor = try {
            cls.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${cls.name} does not define a no-argument constructor.")
        }
        ctor.isAccessible = true
        val instance: T = ctor.newInstance()
        val obj: Any = instance!!
        val setters = HashMap<String, Method>()
        for (m in cls.methods) {
            if (Modifier.isStatic(m.modifiers) || m.parameterCount != 1 || m.isBridge || m.isSynthetic) continue
            if (m.name.startsWith("set") && m.name.length > 3) setters.getOrPut(decapitalize(m.name.substring(3))) { m }
        }
        val fields = cls.fields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }.associateBy { it.name }
        for ((key, value) in data) {
            val setter = setters[key]
            if (setter != null) {
                setter.isAccessible = true
                call(setter, obj, convert(value, setter.genericParameterTypes[0], key))
            } else {
                // Firestore's mapper logs a warning for such a key; here it is dropped silently.
                val f = fields[key] ?: continue // no setter: ignored
                f.set(obj, convert(value, f.genericType, key))
            }
        }
        return instance
    }

    private fun convert(value: Any?, type: Type, key: String): Any? {
        val raw = rawClass(type)
        if (value == null) {
            if (raw.isPrimitive) throw RuntimeException("Could not deserialize object. Field '$key': null cannot be set to a primitive ${raw.name}")
            return null
        }
        fun fail(): Nothing =
            throw RuntimeException("Could not deserialize object. Field '$key': failed to convert a value of type ${value.javaClass.name} to ${raw.name}")
        return when {
            // An int or long property accepts only a stored Long (for int, within the int range).
            // Firestore's mapper also converts an in-range Double for both.
            raw == Integer.TYPE || raw == Integer::class.java ->
                if (value is Long && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else fail()
            raw == java.lang.Long.TYPE || raw == java.lang.Long::class.java -> value as? Long ?: fail()
            raw == java.lang.Double.TYPE || raw == java.lang.Double::class.java -> (value as? Number)?.toDouble() ?: fail()
            raw == java.lang.Float.TYPE || raw == java.lang.Float::class.java -> (value as? Number)?.toFloat() ?: fail()
            raw == java.lang.Boolean.TYPE || raw == java.lang.Boolean::class.java -> value as? Boolean ?: fail()
            raw == String::class.java -> value as? String ?: fail()
            raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail()
            value is List<*> && raw.isAssignableFrom(ArrayList::class.java) -> {
                val element = typeArgument(type, 0)
                value.mapTo(ArrayList()) { convert(it, element, key) }
            }
            value is Map<*, *> && raw.isAssignableFrom(LinkedHashMap::class.java) -> {
                val element = typeArgument(type, 1)
                LinkedHashMap<Any?, Any?>().also { out -> for ((k, v) in value) out[k] = convert(v, element, key) }
            }
            raw.isInstance(value) -> value
            value is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                decode(value as Map<String, Any?>, raw)
            }
            else -> fail()
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java

    private fun call(m: Method, target: Any, vararg args: Any?): Any? {
        m.isAccessible = true
        try {
            return m.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun decapitalize(s: String): String = s.substring(0, 1).lowercase() + s.substring(1)

    // Firestore's order: null < booleans < numbers < strings < references < geo points < lists < maps.
    private fun typeOrder(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is String -> 3
        is DocumentReference -> 4
        is GeoPoint -> 5
        is List<*> -> 6
        is Map<*, *> -> 7
        else -> 8
    }

    fun compare(a: Any?, b: Any?): Int {
        val ta = typeOrder(a)
        val tb = typeOrder(b)
        if (ta != tb) return ta.compareTo(tb)
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> compareNumbers(a, b as Number)
            is String -> compareStrings(a, b as String)
            is DocumentReference -> comparePaths(a.path, (b as DocumentReference).path)
            is GeoPoint -> {
                val c = a.latitude.compareTo((b as GeoPoint).latitude)
                if (c != 0) c else a.longitude.compareTo(b.longitude)
            }
            is List<*> -> {
                val l = b as List<*>
                for (i in 0 until minOf(a.size, l.size)) {
                    val c = compare(a[i], l[i])
                    if (c != 0) return c
                }
                a.size.compareTo(l.size)
            }
            is Map<*, *> -> {
                val x = a.entries.sortedWith { p, q -> compareStrings(p.key as String, q.key as String) }
                val y = (b as Map<*, *>).entries.sortedWith { p, q -> compareStrings(p.key as String, q.key as String) }
                for (i in 0 until minOf(x.size, y.size)) {
                    val c = compareStrings(x[i].key as String, y[i].key as String)
                    if (c != 0) return c
                    val d = compare(x[i].value, y[i].value)
                    if (d != 0) return d
                }
                x.size.compareTo(y.size)
            }
            else -> 0
        }
    }

    private fun isIntegral(n: Number) = n is Long || n is Int || n is Short || n is Byte

    /** Numerically across Long and Double; NaN sorts before every other number. */
    private fun compareNumbers(a: Number, b: Number): Int {
        if (isIntegral(a) && isIntegral(b)) return a.toLong().compareTo(b.toLong())
        val x = a.toDouble()
        val y = b.toDouble()
        if (x.isNaN() || y.isNaN()) return if (x.isNaN() && y.isNaN()) 0 else if (x.isNaN()) -1 else 1
        if (!isIntegral(a) && !isIntegral(b) || x.isInfinite() || y.isInfinite()) return if (x < y) -1 else if (x > y) 1 else 0
        val bx = if (isIntegral(a)) BigDecimal.valueOf(a.toLong()) else BigDecimal(x)
        val by = if (isIntegral(b)) BigDecimal.valueOf(b.toLong()) else BigDecimal(y)
        return bx.compareTo(by)
    }

    /** By Unicode code point (the order of the UTF-8 bytes). */
    fun compareStrings(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            if (ca != cb) return ca.compareTo(cb)
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        return (a.length - i).compareTo(b.length - j)
    }

    fun comparePaths(a: String, b: String): Int {
        val x = a.split('/')
        val y = b.split('/')
        for (i in 0 until minOf(x.size, y.size)) {
            val c = compareStrings(x[i], y[i])
            if (c != 0) return c
        }
        return x.size.compareTo(y.size)
    }
}
