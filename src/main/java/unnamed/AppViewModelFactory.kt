/*
 * Creates view models by reflection. It takes the class's first public constructor, asks the
 * Application for an object of each parameter type in parameter order, and calls the constructor
 * with them.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Builds any of the app's view models through its first constructor, each argument the object of
 * that type that the Application holds.
 */
class AppViewModelFactory(private val objects: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // A view model should declare one public constructor, because reflection returns
        // constructors in no set order.
        val constructor = modelClass.constructors.first()
        val arguments = constructor.parameterTypes.map { objects.provide(it) }
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*arguments.toTypedArray()) as T
    }
}
