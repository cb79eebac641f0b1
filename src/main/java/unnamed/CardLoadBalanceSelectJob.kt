/*
 * Fetches the loading-amount parameter through the view model's remote data source, which must be
 * a CardServiceRepository, and writes either the data or an error into the view model, with
 * loadingState true while the request runs.
 */
package unnamed

import com.evsaro.baseapp.ui.virtual.balanceselect.CardLoadBalanceSelectViewModel

class CardLoadBalanceSelectJob(
    val viewModel: CardLoadBalanceSelectViewModel
) {
    suspend fun run() {
        FlowUtils.setLoading(viewModel.loadingState, true)
        val result =
            (viewModel.remoteDataSource as CardServiceRepository).fetchLoadingAmountParameter(
                LoadingAmountParameterRequest()
            )
        when (result) {
            is ResultError -> {
                // An exception without a message yields the text "null", since toString is applied
                // to the nullable message; the error is set before loading is cleared.
                FlowUtils.setError(viewModel.loadingState, ErrorMessage(result.exception.message.toString()))
                FlowUtils.setLoading(viewModel.loadingState, false)
            }

            is ResultSuccess -> {
                viewModel.result.value = result.data
                FlowUtils.setLoading(viewModel.loadingState, false)
            }
        }
    }
}
