package fr.belneria.models

/** The signed-in driver, kept by StradaApp. */
data class User(val id: String, val email: String, val phone: String)
