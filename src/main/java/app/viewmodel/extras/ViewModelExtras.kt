package app.viewmodel.extras

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras

/**
 * Mutable [CreationExtras] pre-filled with the entries of [initialExtras].
 */
class ViewModelExtras(initialExtras: CreationExtras = CreationExtras.Empty) :
    MutableCreationExtras(initialExtras)
