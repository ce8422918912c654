/*
 * Registers a Koin module that builds the two PSD2 view models, each with a no-argument
 * constructor, for Koin's viewModel lookup.
 */
package dk.daldelia.android.payment.psd2.di

import dk.daldelia.android.payment.psd2.Psd2AuthenticationViewModel
import dk.daldelia.android.payment.psd2.Psd2PaymentViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

object Module {
    val module = module {
        viewModel { Psd2AuthenticationViewModel() }

        viewModel { Psd2PaymentViewModel() }
    }
}
