package fr.belneria.models

/** Answer of GET api/ua/Driver: the drivers matching the search. */
data class ResponseGetListDrivers(
    val items: List<DriverItem?>? = null
)
