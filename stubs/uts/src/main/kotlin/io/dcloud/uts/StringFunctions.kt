// Stands in for the runtime library's JS string methods in plain form (`split(str, sep)`): the same as the
// extension form, with the string as first argument.
@file:JvmName("StringFunctionsKt")

package io.dcloud.uts

fun split(str: String, separator: String): UTSArray<String> = str.split(separator)

fun split(str: String, separator: UTSRegExp): UTSArray<String> = str.split(separator)

fun replace(str: String, regex: UTSRegExp, replacement: String): String = str.replace(regex, replacement)

fun indexOf(str: String, searchString: String): Number = str.indexOf(searchString)

fun slice(str: String, start: Number): String = str.slice(start)
