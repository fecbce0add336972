/*
 * Shared string constants; EXIT's value equals its name.
 */
package fr.belneria.utils

object Constants {
    /** Intent extra: true makes the welcome screen close the app. */
    const val EXIT = "EXIT"
}
