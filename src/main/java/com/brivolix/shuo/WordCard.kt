/*
 * Builds a word card from a JSON object, reading each field leniently so that absent or null
 * values become empty strings, empty lists or false.
 */
package com.brivolix.shuo

import org.json.JSONObject

data class WordCard(
    val word: String,
    val ipaUK: String,
    val ipaUS: String,
    val ipaApprox: Boolean,
    val meaning: String,
    val pronunciation: String,
    val synonyms: List<String>,
    val antonyms: List<String>,
    val examples: List<String>,
    val etymology: String
) {
    companion object {
        /** 字段缺失/null 一律容错，不因单字段损坏丢整张卡。 */
        private fun stringList(o: JSONObject, key: String): List<String> {
            // A missing key or a non-array value yields an empty list.
            val a = o.optJSONArray(key) ?: return emptyList()
            // 逐项转成字符串，丢弃空串
            return (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
        }

        /**
         * isNull is checked first because org.json's optString turns a JSON null into the text
         * "null".
         */
        private fun string(o: JSONObject, key: String): String =
            if (o.isNull(key)) "" else o.optString(key, "")

        /**
         * The word argument is only a fallback, used when the JSON word field is absent, null or
         * empty.
         */
        fun from(o: JSONObject, word: String) = WordCard(
            word = string(o, "word").ifEmpty { word },
            ipaUK = string(o, "ipaUK"),
            ipaUS = string(o, "ipaUS"),
            ipaApprox = o.optBoolean("ipaApprox", false),
            meaning = string(o, "meaning"),
            pronunciation = string(o, "pronunciation"),
            synonyms = stringList(o, "synonyms"),
            antonyms = stringList(o, "antonyms"),
            examples = stringList(o, "examples"),
            etymology = string(o, "etymology")
        )
    }
}
