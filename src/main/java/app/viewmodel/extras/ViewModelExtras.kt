package app.viewmodel.extras

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras

/**
 * Mutable [CreationExtras] pre-filled with the entries of the extras it is built from.
 */
typealias ViewModelExtras = MutableCreationExtras
