package com.zalrebex.zangi.core.services

interface Refreshable {
    fun refresh()
}
