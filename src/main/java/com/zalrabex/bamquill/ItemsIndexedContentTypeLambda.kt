package com.zalrabex.bamquill

// Items declare no content type, so every index maps to null.
class ItemsIndexedContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? { items[index]; return null } }
