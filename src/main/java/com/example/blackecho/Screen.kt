/*
 * Four singleton Screen values; because the class is sealed, a when over them can be exhaustive.
 */
package com.example.blackecho

sealed class Screen {
    object Welcome : Screen()
    object Start : Screen()
    object Chat : Screen()
    object Settings : Screen()
}
