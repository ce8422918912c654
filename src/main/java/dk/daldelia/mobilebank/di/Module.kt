/*
 * Declares the Koin module loaded at application start; it registers no definitions.
 */
package dk.daldelia.mobilebank.di

import org.koin.dsl.module

object Module {
    val module = module {
    }
}
